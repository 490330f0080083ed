package io.misazo.kirc.client.internal

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

/**
 * Simple token-bucket rate limiter to prevent flooding the IRC server
 * with too many messages in a short time.
 *
 * Allows an initial burst of up to [burst] messages, refilling the bucket
 * every [refillInterval].
 *
 * @property refillInterval duration after which the bucket is refilled.
 * @property burst maximum number of messages allowed immediately
 *                 before throttling (e.g., 4 messages burst).
 */
class RateLimiter(
    private val refillInterval: Duration = 1.seconds,
    private val burst: Int = 4
) {
    private var tokens = burst
    /**
     * Starts at construction, so the first refill is timed from creation.
     */
    private var lastRefill = System.nanoTime()

    /** Attempts to acquire a message send token, suspending if necessary. */
    suspend fun acquire() {
        refill()
        while (tokens <= 0) {
            // Each wait is a full interval, not just the time remaining until the next refill.
            delay(refillInterval)
            refill()
        }
        tokens -= 1
    }

    /**
     * Refills the token bucket based on elapsed time
     * since the last refill.
     */
    private fun refill() {
        val now = System.nanoTime()
        val elapsed = (now - lastRefill) / 1_000_000_000.0
        // Once an interval has passed, the whole bucket is restored at once rather than refilled a
        // token at a time. With the defaults, 4 sends go through immediately. A 5th waits until at
        // least 1s after the last refill.
        if (elapsed >= refillInterval.toDouble(DurationUnit.SECONDS)) {
            tokens = burst
            lastRefill = now
        }
    }
}
