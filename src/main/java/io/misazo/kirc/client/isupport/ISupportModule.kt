package io.misazo.kirc.client.isupport

import io.misazo.kirc.client.event.IrcEvent
import io.misazo.kirc.client.module.IrcLifecycleEvent
import io.misazo.kirc.client.module.IrcModule
import io.misazo.kirc.client.module.IrcModuleContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

public class ISupportModule : IrcModule {
    private val _state = MutableStateFlow(ISupport(emptyMap()))
    public val state: StateFlow<ISupport> = _state

    private var job: Job? = null

    /**
     * Installs reset hook and an inbound listener that watches numeric 005.
     */
    override suspend fun onAttach(context: IrcModuleContext) {
        // UNDISPATCHED runs both collectors up to their first suspension inside collect before
        // onAttach returns, so they are already subscribed when attach completes.
        job =
            context.scope.launch(start = CoroutineStart.UNDISPATCHED) {
                // Disconnect => reset.
                launch(start = CoroutineStart.UNDISPATCHED) {
                    // Launched as a child because collecting events below suspends for as long as
                    // that flow runs; cancelling job stops both collectors.
                    context.lifecycle.collect { ev ->
                        if (ev is IrcLifecycleEvent.Disconnected) {
                            _state.value = ISupport(emptyMap())
                        }
                    }
                }

                context.events.collect { ev ->
                    val n = ev as? IrcEvent.Numeric ?: return@collect
                    if (n.code != 5) return@collect
                    applyIsupportLine(n.message.params)
                }
            }
    }

    override suspend fun onDetach() {
        job?.cancel()
        _state.value = ISupport(emptyMap())
    }

    /**
     * Applies the given ISUPPORT (005) message parameters to the current state.
     *
     * Expected parameter format:
     * - [0] = client nickname
     * - [1..n] = one or more ISUPPORT tokens with optional `=` values
     *
     * Tokens are merged into the existing ISUPPORT map and replace any previously
     * known values for the same key. Lines without tokens are ignored.
     *
     * For each token:
     * - `KEY=VALUE` is stored as key → value
     * - `KEY` is stored as key → null
     *
     * @param params Raw parameter list of an IRC 005 message.
     */
    internal fun applyIsupportLine(params: List<String>) {
        if (params.size < 2) return
        val tokens = params.drop(1)
        // Start from a copy of the current map, because a server may split its tokens over several
        // 005 lines and each line only adds or overrides keys.
        val current = _state.value.entries().toMutableMap()

        for (t in tokens) {
            val (k, v) = parseToken(t)
            current[k] = v
        }

        _state.value = ISupport(current)
    }

    private fun parseToken(token: String): Pair<String, String?> {
        // KEY=VALUE or KEY (flag/no value)
        val idx = token.indexOf('=')
        // Keys are uppercased and values kept as sent, so "chantypes=#&" gives CHANTYPES to "#&"
        // and "EXCEPTS" gives EXCEPTS to null.
        if (idx < 0) return token.uppercase() to null
        return token.substring(0, idx).uppercase() to token.substring(idx + 1)
    }
}
