/*
 * Tracks a token budget that refills continuously with clock time and says how long a caller must
 * wait to spend an amount, without sleeping itself. Each consumeOrDelay refills first, then either
 * deducts and returns zero or returns the wait while leaving tokens untouched, so callers sleep
 * and ask again.
 */
package io.misazo.kirc.client.ratelimit

import kotlin.math.ceil
import kotlin.math.min
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Token bucket:
 * - Capacity is maximum burst tokens
 * - Tokens refill continuously at [tokensPerSecond]
 *
 * The bucket does not sleep; it only computes required delay.
 */
public class TokenBucket(
    private val capacity: Double,
    private val tokensPerSecond: Double,
    private val clock: Clock,
) {
    private var tokens: Double = capacity
    private var lastMillis: Long = clock.nowMillis()

    public fun consumeOrDelay(amount: Double): Duration {
        require(tokensPerSecond > 0.0) { "tokensPerSecond must be > 0" }
        require(capacity >= 0.0) { "capacity must be >= 0" }
        require(amount > 0.0) { "amount must be > 0" }

        refill()

        if (tokens >= amount) {
            tokens -= amount
            return Duration.ZERO
        }

        val missing = amount - tokens
        val seconds = missing / tokensPerSecond
        // With 0.5 tokens missing at 2 per second the wait is 0.25 s, or 250 ms; the 1 ms floor
        // keeps a nonzero wait distinct from ZERO, which means consumed.
        val ms = ceil(seconds * 1000.0).toLong().coerceAtLeast(1L)
        return ms.toDuration(DurationUnit.MILLISECONDS)
    }

    private fun refill() {
        val now = clock.nowMillis()
        // A clock that steps backwards counts as no elapsed time and leaves lastMillis unchanged.
        val elapsedMs = (now - lastMillis).coerceAtLeast(0L)
        if (elapsedMs == 0L) return

        val refillTokens = (elapsedMs / 1000.0) * tokensPerSecond
        // The cap means idle time never banks more than one burst.
        tokens = min(capacity, tokens + refillTokens)
        lastMillis = now
    }
}
