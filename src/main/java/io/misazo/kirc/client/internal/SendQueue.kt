package io.misazo.kirc.client.internal

import io.misazo.kirc.transport.IrcTransport
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Outgoing line queue.
 * - Preserves FIFO ordering
 * - Single writer coroutine; a failed write drops its line and the writer goes on
 */
internal class SendQueue(
    scope: CoroutineScope,
    private val transport: IrcTransport,
) {
    /**
     * Unlimited capacity, so send never waits on a slow transport.
     */
    private val channel: Channel<Pair<String, CompletableDeferred<Unit>?>> = Channel(capacity = Channel.UNLIMITED)

    init {
        scope.launch {
            for ((line, written) in channel) {
                runCatching { transport.sendLine(line) }
                written?.complete(Unit)
            }
        }
    }

    suspend fun send(line: String) {
        channel.send(line to null)
    }

    /**
     * Queues [line] like [send], then waits until the writer has handed it to the transport.
     */
    suspend fun sendAndAwait(line: String) {
        val written = CompletableDeferred<Unit>()
        channel.send(line to written)
        written.await()
    }

    /**
     * Lines queued before close still drain, then the writer loop ends.
     */
    fun close() {
        channel.close()
    }
}
