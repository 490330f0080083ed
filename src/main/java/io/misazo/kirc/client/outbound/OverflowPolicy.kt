package io.misazo.kirc.client.outbound

/** Overflow behavior for [OutboundQueueModule]. */
public enum class OverflowPolicy {
    /**
     * SUSPEND waits for room; DROP returns false; FAIL throws when full.
     */
    SUSPEND,
    DROP,
    FAIL
}
