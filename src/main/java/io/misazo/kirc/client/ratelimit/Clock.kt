/*
 * Supplies the current time in milliseconds through one function, so a lambda can serve as a
 * Clock.
 */
package io.misazo.kirc.client.ratelimit

fun interface Clock {
    fun nowMillis(): Long
}
