/*
 * Keeps an insertion-ordered set of channel names and sends a JOIN for each of them whenever the
 * session enters the Registered state. The set is filled by Join and Part events for this client's
 * own nick and by manual remember and forget calls. onAttach starts one parent job with two child
 * collectors: one watches events and the other watches registration state. onDetach cancels that
 * parent job, which also stops both collectors.
 */
package io.misazo.kirc.client.reconnect

import io.misazo.kirc.client.event.IrcEvent
import io.misazo.kirc.client.module.IrcModule
import io.misazo.kirc.client.module.IrcModuleContext
import io.misazo.kirc.client.session.RegistrationState
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Tracks channels you join/part and automatically rejoins them after reconnect.
 *
 * You can also manually register channels via [remember] and [forget].
 */
class AutoRejoinModule(
    private val selfNick: String,
    private val joinDelay: Duration = 350.milliseconds
) : IrcModule {

    /**
     * Insertion order sets the JOIN order, and adding a channel that is already present has no
     * effect.
     */
    private val channels = linkedSetOf<String>()
    private var job: Job? = null

    fun remember(channel: String) { channels.add(channel) }
    fun forget(channel: String) { channels.remove(channel) }

    override suspend fun onAttach(context: IrcModuleContext) {
        // UNDISPATCHED runs each block at once until it first suspends, so both collectors reach
        // collect before onAttach returns.
        job = context.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Watch join/part events
            launch(start = CoroutineStart.UNDISPATCHED) {
                context.events.collect { ev ->
                    when (ev) {
                        is IrcEvent.Join -> {
                            // A Join event without a nick is skipped.
                            val nick = ev.nick ?: return@collect
                            // Only this client's own joins count, and nicks are compared ignoring
                            // case.
                            if (nick.equals(selfNick, ignoreCase = true)) {
                                channels.add(ev.channel)
                            }
                        }
                        is IrcEvent.Part -> {
                            val nick = ev.nick ?: return@collect
                            if (nick.equals(selfNick, ignoreCase = true)) {
                                channels.remove(ev.channel)
                            }
                        }
                        else -> Unit
                    }
                }
            }

            // Rejoin whenever we become Registered
            launch(start = CoroutineStart.UNDISPATCHED) {
                var wasRegistered = false
                context.registrationState.collect { st ->
                    val isRegistered = st == RegistrationState.Registered
                    // Rejoining fires only on the change into Registered, so repeated Registered
                    // emissions do nothing. If the first state seen is already Registered, it
                    // rejoins at once.
                    if (isRegistered && !wasRegistered) {
                        // Rejoin each remembered channel, pausing after every JOIN.
                        for (ch in channels.toList()) {
                            context.sendRaw("JOIN $ch")
                            delay(joinDelay)
                        }
                    }
                    wasRegistered = isRegistered
                }
            }
        }
    }

    override suspend fun onDetach() {
        job?.cancel()
    }
}
