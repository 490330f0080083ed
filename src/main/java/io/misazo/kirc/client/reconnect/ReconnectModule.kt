/*
 * Restarts the connection whenever lifecycle events report a disconnect, running one background
 * loop that waits per the strategy and retries reconnect until a call stops throwing. Registered
 * resets the attempt count and the reconnecting flag; detaching clears both flags and cancels the
 * collector.
 */
package io.misazo.kirc.client.reconnect

import io.misazo.kirc.client.module.IrcLifecycleEvent
import io.misazo.kirc.client.module.IrcModule
import io.misazo.kirc.client.module.IrcModuleContext
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Module that automatically reconnects when the connection is lost.
 */
public class ReconnectModule(
    private val strategy: ReconnectStrategy = ExponentialBackoff()
) : IrcModule {
    private var job: Job? = null
    private var attempt = 0
    private val running = AtomicBoolean(false)
    private val reconnecting = AtomicBoolean(false)

    override suspend fun onAttach(context: IrcModuleContext) {
        running.set(true)
        // Reconnect whenever the connection drops; a successful registration resets the backoff.
        job = context.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // The UNDISPATCHED start means the subscription begins before onAttach returns.
            context.lifecycle.collect { e ->
                when (e) {
                    is IrcLifecycleEvent.Registered -> {
                        attempt = 0
                        reconnecting.set(false)
                    }
                    is IrcLifecycleEvent.Disconnected -> {
                        if (!running.get()) return@collect
                        // Only the Disconnected event that flips the flag from false to true
                        // starts a loop; later ones are ignored while it stays set.
                        if (reconnecting.compareAndSet(false, true)) {
                            context.scope.launch(start = CoroutineStart.UNDISPATCHED) {
                                loopReconnect(context)
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    override suspend fun onDetach() {
        running.set(false)
        reconnecting.set(false)
        job?.cancel()
    }

    private suspend fun loopReconnect(context: IrcModuleContext) {
        // Exits when detached or when a Registered event clears the reconnecting flag.
        while (running.get() && reconnecting.get()) {
            val d = strategy.nextDelay(attempt++)
            if (d.isPositive()) kotlinx.coroutines.delay(d)
            try {
                context.control.reconnect()
                // Success ends the loop without clearing reconnecting; that waits for Registered.
                break
            } catch (_: Throwable) {
                // keep trying
            }
        }
    }
}
