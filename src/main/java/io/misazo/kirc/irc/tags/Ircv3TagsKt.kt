package io.misazo.kirc.irc.tags

import java.time.Instant
import java.util.Locale

fun Map<String, String?>.tagString(key: String): String? = this[key]

fun Map<String, String?>.tagBoolean(key: String): Boolean? {
    val raw = this[key]
    // A tag present without a value counts as true
    if (raw == null) return if (containsKey(key)) true else null
    // Matching ignores case; any other value, e.g. "maybe", gives null rather than false.
    return when (raw.lowercase(Locale.ROOT)) {
        "1", "true", "yes" -> true
        "0", "false", "no" -> false
        else -> null
    }
}

fun Map<String, String?>.tagInstant(key: String): Instant? {
    val raw = this[key] ?: return null
    // A malformed timestamp gives null instead of throwing.
    return runCatching { Instant.parse(raw) }.getOrNull()
}
