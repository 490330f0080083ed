package io.misazo.kirc.client.ratelimit

import kotlin.time.Duration

/**
 * Suspends for a given [duration].
 */
public interface Sleeper {
    /**
     * Called only with positive durations from the rate limiter.
     */
    public suspend fun sleep(duration: Duration)
}
