package io.misazo.kirc.client.internal

import io.misazo.kirc.transport.IrcTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Outgoing line queue.
 * - Preserves FIFO ordering
 * - Single writer coroutine
 */
internal class SendQueue(
    scope: CoroutineScope,
    private val transport: IrcTransport,
) {
    /**
     * Unlimited capacity, so send never waits on a slow transport.
     */
    private val channel: Channel<String> = Channel(capacity = Channel.UNLIMITED)

    init {
        scope.launch {
            for (line in channel) {
                transport.sendLine(line)
            }
        }
    }

    suspend fun send(line: String) {
        channel.send(line)
    }

    /**
     * Lines queued before close still drain, then the writer loop ends.
     */
    fun close() {
        channel.close()
    }
}
