package io.misazo.kirc.client.reconnect

import kotlin.time.Duration

/**
 * Backoff strategies for reconnect attempts.
 */
public fun interface ReconnectStrategy {
    /**
     * attempt counts up from 0. A non-positive delay retries without waiting.
     */
    public fun nextDelay(attempt: Int): Duration
}
