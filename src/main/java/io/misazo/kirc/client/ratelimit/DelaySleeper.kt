/*
 * Suspends the calling coroutine for the requested duration with kotlinx delay, as a singleton
 * Sleeper.
 */
package io.misazo.kirc.client.ratelimit

import kotlin.time.Duration
import kotlinx.coroutines.delay

object DelaySleeper : Sleeper {
    override suspend fun sleep(duration: Duration) {
        // Zero or negative durations return at once without suspending.
        if (duration.isPositive()) {
            delay(duration)
        }
    }
}
