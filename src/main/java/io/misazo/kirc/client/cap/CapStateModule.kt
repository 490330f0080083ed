package io.misazo.kirc.client.cap

import io.misazo.kirc.client.module.IrcLifecycleEvent
import io.misazo.kirc.client.module.IrcModule
import io.misazo.kirc.client.module.IrcModuleContext
import io.misazo.kirc.irc.IrcMessage
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.Locale

/**
 * Informational module that tracks IRCv3 CAP negotiation.
 *
 * Observed capabilities:
 * - `CAP LS` accumulates offered capabilities.
 * - `CAP ACK` moves capabilities into the enabled set, and removes those acknowledged with a
 *   leading `-`.
 * - `CAP DEL` removes capabilities from the enabled set.
 * - `CAP NAK` leaves the negotiation state unchanged.
 *
 * [state] is read-only to consumers. [onDetach] cancels the collector and resets state to empty.
 */
public class CapStateModule : IrcModule {

    private val _state = MutableStateFlow(CapState())
    /**
     * Reactive source of [CapState] updates; state is emitted on CAP LS / ACK / DEL.
     */
    public val state: StateFlow<CapState> = _state

    private var job: Job? = null

    override suspend fun onAttach(context: IrcModuleContext) {
        // UNDISPATCHED starts both collectors before onAttach returns.
        job = context.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Reset state on disconnection.
            launch(start = CoroutineStart.UNDISPATCHED) {
                context.lifecycle.collect { ev ->
                    if (ev is IrcLifecycleEvent.Disconnected) _state.value = CapState()
                }
            }

            context.messages.collect { msg ->
                if (msg.command == "CAP") onCapMessage(msg)
            }
        }
    }

    override suspend fun onDetach() {
        // Cancelling the parent also stops the nested lifecycle collector.
        job?.cancel()
        _state.value = CapState()
    }

    /**
     * Applies a `CAP` message's subcommand and capability list to the state.
     */
    private fun onCapMessage(msg: IrcMessage) {
        // params[0] is the CAP target, so the subcommand is at index 1; a CAP message without one
        // is ignored.
        val sub = msg.params.getOrNull(1) ?: return
        // Repeated spaces leave blank tokens, which are filtered out; a missing trailing yields an
        // empty set.
        val caps = msg.trailing
            ?.split(' ')
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()

        // Locale.ROOT keeps "ls" matching "LS" under any default locale. LS only adds, so offered
        // grows until a disconnect or detach resets it.
        when (sub.uppercase(Locale.ROOT)) {
            "LS" -> _state.value = _state.value.copy(
                offered = _state.value.offered + caps,
            )

            "ACK" -> {
                // An entry with a leading "-" acknowledges the removal of that capability.
                val (removed, added) = caps.partition { it.startsWith("-") }
                _state.value = _state.value.copy(
                    enabled = _state.value.enabled + added - normalizeCaps(removed.toSet()),
                )
            }

            "DEL" -> _state.value = _state.value.copy(
                enabled = _state.value.enabled - normalizeCaps(caps),
            )

            // NAK does not affect negotiation state.
            "NAK" -> Unit
            // Ignore LIST/NEW/OTHERS and malformed CAP subcommands.
            else -> Unit
        }
    }

    /**
     * Drops one leading "-", so "-sasl" and "sasl" both map to "sasl".
     */
    private fun normalizeCaps(caps: Set<String>): Set<String> = caps.map { it.removePrefix("-") }.toSet()
}
