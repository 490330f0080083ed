package io.misazo.kirc.client.ratelimit

/**
 * [Clock] reading the system wall clock.
 */
object SystemClock : Clock {
    override fun nowMillis(): Long = System.currentTimeMillis()
}
