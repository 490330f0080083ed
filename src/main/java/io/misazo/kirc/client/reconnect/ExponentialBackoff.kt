/*
 * Computes a reconnect delay that doubles per attempt from baseSeconds, is capped at maxSeconds,
 * and by default is scaled by a random factor.
 */
package io.misazo.kirc.client.reconnect

import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Exponential backoff with (optional) jitter.
 *
 * delay = min(maxSeconds, baseSeconds * 2^attempt) [+ jitter]
 */
class ExponentialBackoff(
    private val baseSeconds: Long = 2,
    private val maxSeconds: Long = 60,
    private val jitter: Boolean = true
) : ReconnectStrategy {

    override fun nextDelay(attempt: Int): Duration {
        // The attempt is capped at 10, so the multiplier is at most 1024. With a base of 2,
        // attempt 3 gives 16s and attempt 5 gives 64s before the cap.
        val exp = (baseSeconds * (1L shl attempt.coerceAtMost(10)))
        val bounded = exp.coerceAtMost(maxSeconds).toDouble()

        if (!jitter) return bounded.toLong().seconds

        // +/- 50% jitter
        val factor = Random.nextDouble(0.5, 1.5)
        // The factor lies in [0.5, 1.5), so a capped 60s becomes 30s to under 90s, and the
        // fraction is truncated.
        return (bounded * factor).toLong().coerceAtLeast(0).seconds
    }
}
