/*
 * Converts between a raw IRCv3 tag string and an ordered key-to-value map, unescaping values on
 * parse and escaping them on render. A null value marks a tag present without '='. The extension
 * functions read single tags from such a map as strings, booleans or java.time instants.
 */
package io.misazo.kirc.irc.tags

import java.time.Instant
import java.util.Locale

object Ircv3Tags {

    fun parse(raw: String): Map<String, String?> {
        // Whitespace-only input also gives an empty map.
        if (raw.isBlank()) return emptyMap()

        val out = linkedMapOf<String, String?>()
        for (part in raw.split(';')) {
            // Empty segments from doubled or trailing semicolons are skipped; a repeated key takes
            // its last value but keeps its first position.
            if (part.isEmpty()) continue
            // Only the first '=' splits, so "a=b=c" maps a to "b=c".
            val idx = part.indexOf('=')
            if (idx < 0) {
                out[part] = null
            } else {
                val k = part.substring(0, idx)
                val v = part.substring(idx + 1)
                out[k] = unescape(v)
            }
        }
        return out
    }

    fun render(tags: Map<String, String?>): String? {
        // An empty map gives null, not a bare '@'.
        if (tags.isEmpty()) return null

        val sb = StringBuilder()
        sb.append('@')
        var first = true
        for ((k, vOrNull) in tags) {
            if (!first) sb.append(';')
            first = false

            sb.append(k)
            // A null value renders the key alone, which parse reads back as null.
            if (vOrNull != null) {
                sb.append('=')
                sb.append(escape(vOrNull))
            }
        }
        return sb.toString()
    }

    fun escape(value: String): String {
        val b = StringBuilder(value.length)
        for (c in value) {
            when (c) {
                ';' -> b.append("\\:")
                ' ' -> b.append("\\s")
                '\\' -> b.append("\\\\")
                '\r' -> b.append("\\r")
                '\n' -> b.append("\\n")
                else -> b.append(c)
            }
        }
        return b.toString()
    }

    fun unescape(value: String): String {
        val b = StringBuilder(value.length)
        var i = 0
        while (i < value.length) {
            val c = value[i]
            // A lone trailing backslash is kept as-is; an unknown escape such as "\x" yields just
            // "x".
            if (c == '\\' && i != value.lastIndex) {
                val n = value[i + 1]
                when (n) {
                    ':' -> b.append(';')
                    's' -> b.append(' ')
                    '\\' -> b.append('\\')
                    'r' -> b.append('\r')
                    'n' -> b.append('\n')
                    else -> b.append(n)
                }
                i += 2
            } else {
                b.append(c)
                i += 1
            }
        }
        return b.toString()
    }
}

fun Map<String, String?>.tagString(key: String): String? = this[key]

fun Map<String, String?>.tagBoolean(key: String): Boolean? {
    val raw = this[key]
    // A tag present without a value counts as true
    if (raw == null) return if (containsKey(key)) true else null
    // Case is ignored, so "TRUE" gives true; any other text gives null, like a missing key.
    return when (raw.lowercase(Locale.ROOT)) {
        "1", "true", "yes" -> true
        "0", "false", "no" -> false
        else -> null
    }
}

fun Map<String, String?>.tagInstant(key: String): Instant? {
    val raw = this[key] ?: return null
    // A malformed timestamp yields null instead of throwing.
    return runCatching { Instant.parse(raw) }.getOrNull()
}
