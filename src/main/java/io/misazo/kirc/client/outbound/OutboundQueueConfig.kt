package io.misazo.kirc.client.outbound

/**
 * Configuration for [OutboundQueueModule].
 *
 * @param capacity maximum number of queued lines (bounded)
 * @param overflowPolicy how to handle enqueue when the queue is full
 */
public data class OutboundQueueConfig(
    val capacity: Int = 256,
    val overflowPolicy: OverflowPolicy = OverflowPolicy.SUSPEND,
)
