package io.misazo.kirc.client.nick

/** Default: append `_`, `__`, `___`, then `_4`, `_5`, ... to the base nick, capped at 30 characters. */
public object SuffixNickCollisionPolicy : NickCollisionPolicy {
    /** Generates an alternative nick by appending a suffix (blank base nicks become "kirc"). */
    override fun nextNick(baseNick: String, attempt: Int): String {
        val base = if (baseNick.isBlank()) "kirc" else baseNick
        val suffix = when (attempt) {
            0 -> "_"
            1 -> "__"
            2 -> "___"
            else -> "_${attempt + 1}"
        }
        val maxLen = 30
        val withSuffixLen = base.length + suffix.length
        // Only the base is trimmed, so the suffix always survives: a 40-character base on attempt
        // 5 becomes 28 characters plus "_6", 30 in all.
        val trimmedBase = if (withSuffixLen <= maxLen) base else base.take(maxLen - suffix.length)
        return trimmedBase + suffix
    }
}
