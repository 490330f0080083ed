package io.misazo.kirc.client.outbound

import io.misazo.kirc.client.module.IrcLifecycleEvent
import io.misazo.kirc.client.module.IrcModule
import io.misazo.kirc.client.module.IrcModuleContext
import io.misazo.kirc.client.session.RegistrationState
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * A bounded outbound queue.
 *
 * Enqueued lines are sent one-at-a-time, in FIFO order, by a single worker coroutine once the
 * connection is registered; lines enqueued while no connection is up wait for the next one.
 */
public class OutboundQueueModule(
    /** Queue configuration (capacity + overflow policy). */
    private val config: OutboundQueueConfig = OutboundQueueConfig(),
) : IrcModule {
    private lateinit var context: IrcModuleContext
    private var job: Job? = null
    private var queue: Channel<String> = Channel<String>(capacity = config.capacity)

    /**
     * Enqueues a raw IRC line for FIFO delivery.
     *
     * @return true if accepted (send in SUSPEND mode, trySend otherwise)
     */
    public suspend fun enqueue(line: String): Boolean {
        return when (config.overflowPolicy) {
            OverflowPolicy.SUSPEND -> {
                queue.send(line)
                true
            }

            // False when full or closed.
            OverflowPolicy.DROP -> queue.trySend(line).isSuccess

            OverflowPolicy.FAIL -> {
                val r = queue.trySend(line)
                // error throws IllegalStateException to the caller.
                if (r.isFailure) error("Outbound queue full (capacity=${config.capacity})")
                true
            }
        }
    }

    override suspend fun onAttach(context: IrcModuleContext) {
        this.context = context
        // onDetach closed the previous queue, so each attach starts with an open one. The worker
        // sends what the previous one still holds first, such as lines enqueued while no
        // connection was up.
        val previous = queue
        queue = Channel(capacity = config.capacity)
        previous.close()
        // UNDISPATCHED runs each child until its first suspension before onAttach returns, so the
        // collector and worker are already waiting.
        job = context.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // On disconnect, swap in a fresh channel and close the old one.
            launch(start = CoroutineStart.UNDISPATCHED) {
                context.lifecycle.collect { ev ->
                    if (ev is IrcLifecycleEvent.Disconnected) {
                        // Swap before closing so later enqueue calls reach an open channel;
                        // closing still lets the worker drain lines already buffered.
                        val old = queue
                        queue = Channel(capacity = config.capacity)
                        old.close()
                    }
                }
            }

            launch(start = CoroutineStart.UNDISPATCHED) {
                // A server refuses lines before registration, so the worker waits for it.
                context.registrationState.first { it == RegistrationState.Registered }
                for (line in previous) context.control.writeRawNow(line)
                // The channel is read once here; the loop ends when that channel is closed.
                for (line in queue) {
                    context.control.writeRawNow(line)
                }
            }
        }
    }

    override suspend fun onDetach() {
        job?.cancel()
        queue.close()
    }
}
