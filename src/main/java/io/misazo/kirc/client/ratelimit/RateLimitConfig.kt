/*
 * Holds immutable rate-limit settings: per-second rates and burst sizes for normal, bulk and
 * per-target limits, plus command-name sets and per-command costs, with variants made through
 * copy().
 */
package io.misazo.kirc.client.ratelimit

data class RateLimitConfig(
    val normalPerSecond: Int = 2,
    val normalBurst: Int = 4,
    val bulkPerSecond: Int = 1,
    val bulkBurst: Int = 3,
    val perTargetEnabled: Boolean = true,
    val perTargetPerSecond: Int = 1,
    val perTargetBurst: Int = 2,
    val exemptCommands: Set<String> = setOf("NICK", "USER", "PASS", "CAP", "AUTHENTICATE", "PONG"),
    val highCommands: Set<String> = setOf("PONG", "CAP", "AUTHENTICATE"),
    val bulkCommands: Set<String> = setOf("JOIN", "WHO", "NAMES", "LIST"),
    val defaultCost: Int = 1,
    val commandCosts: Map<String, Int> = mapOf(
        "PRIVMSG" to 2,
        "NOTICE" to 1,
        "JOIN" to 3
    )
)
