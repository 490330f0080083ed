/*
 * Names the three lanes, HIGH, NORMAL and BULK, a rate-limited command can use.
 */
package io.misazo.kirc.client.ratelimit

enum class RateLimitLane {
    HIGH,
    NORMAL,
    BULK
}
