/*
 * Converts between raw IRC protocol lines and an immutable message value with tags, an optional
 * prefix, a command, middle params and an optional trailing param. The companion parse walks the
 * line left to right with one cursor, reading tags, then the prefix, command, params and trailing,
 * and builds the message through the validating constructor. render rebuilds a line in the same
 * order, escaping tag values with the mirror of the unescaping used when parsing. The accessors
 * only read fields and do not re-split text.
 */
package io.misazo.kirc.irc

/**
 * Parse and serialize IRCv3 message lines.
 *
 * Notes:
 * - This implementation is tolerant but validates basic invariants.
 * - Tag value escaping follows IRCv3 spec (e.g. '\\s' for ' ', '\\:' for ';').
 * - Command is stored as received; callers may normalize.
 */
data class IrcMessage(
    val tags: Map<String, String?> = emptyMap(),
    val prefix: Prefix? = null,
    val command: String,
    val params: List<String> = emptyList(),
    val trailing: String? = null,
) {
    init {
        require(command.isNotBlank()) { "command must not be blank" }
        require(command.none { it == '\r' || it == '\n' }) { "command contains CR/LF" }
        require(params.none { it.contains('\r') || it.contains('\n') }) { "params contain CR/LF" }
        // A null trailing passes the check, and an empty trailing is allowed.
        require(trailing?.let { !it.contains('\r') && !it.contains('\n') } ?: true) { "trailing contains CR/LF" }

        // These two rules keep each middle param a single space-free token, so render's
        // space-joined output splits back into the same params.
        require(params.none { it.contains(' ') }) { "params must not contain spaces" }
        require(params.none { it.startsWith(':') }) { "params must not start with ':'" }
    }

    val isNumeric: Boolean
        get() = command.length == 3 && command.all { it in '0'..'9' }

    /**
     * Only exactly three digits count, so "001" yields 1 and "1234" yields null.
     */
    val numericCode: Int?
        get() = if (isNumeric) command.toInt() else null

    fun render(): String {
        val sb = StringBuilder()

        if (tags.isNotEmpty()) {
            sb.append('@')
            var first = true
            for ((k, v) in tags) {
                // The ';' is written before every entry except the first, so no separator leads or
                // trails.
                if (!first) sb.append(';') else first = false
                sb.append(k)
                // A null value renders as a bare key, while an empty string renders as "key=",
                // which parseTags reads back as "" rather than null.
                if (v != null) {
                    sb.append('=').append(escapeTagValue(v))
                }
            }
            sb.append(' ')
        }

        if (prefix != null) {
            sb.append(':').append(prefix.render()).append(' ')
        }

        sb.append(command)
        for (p in params) {
            sb.append(' ').append(p)
        }
        if (trailing != null) {
            // A " :" is written whenever trailing is non-null, even if it is empty.
            sb.append(" :").append(trailing)
        }

        return sb.toString()
    }

    val text: String?
        get() = trailing

    val target: String?
        get() = params.firstOrNull()

    val nickFromPrefix: String?
        get() = (prefix as? Prefix.User)?.nick

    val userFromPrefix: String?
        get() = (prefix as? Prefix.User)?.user

    val hostFromPrefix: String?
        get() = (prefix as? Prefix.User)?.host

    companion object {
        /**
         * Parse a raw line. The line may include CRLF; parsing trims trailing CR/LF.
         */
        fun parse(line: String): IrcMessage {
            // Example: "@time=x :n!u@h PRIVMSG #c :hi there\r\n" gives tags {time=x}, the raw
            // prefix "n!u@h", command PRIVMSG, params [#c] and trailing "hi there".
            val input = line.trimEnd('\r', '\n')
            var i = 0

            var tags: Map<String, String?> = emptyMap()
            var prefix: Prefix? = null

            // Tags
            if (i < input.length && input[i] == '@') {
                // If there is no space, the tags run to the end of the line, i reaches the end,
                // and the missing-command error is raised.
                val end = input.indexOf(' ', startIndex = i).let { if (it == -1) input.length else it }
                val raw = input.substring(i + 1, end)
                tags = parseTags(raw)
                i = skipSpaces(input, end)
            }

            // Prefix
            if (i < input.length && input[i] == ':') {
                val end = input.indexOf(' ', startIndex = i).let { if (it == -1) input.length else it }
                val raw = input.substring(i + 1, end)
                prefix = Prefix.parse(raw)
                i = skipSpaces(input, end)
            }

            // Command
            if (i >= input.length) error("Invalid IRC line: missing command")
            val cmdEnd = input.indexOf(' ', startIndex = i).let { if (it == -1) input.length else it }
            val command = input.substring(i, cmdEnd)
            // skipSpaces collapses runs of spaces, so no empty middle params are produced.
            i = skipSpaces(input, cmdEnd)

            val params = ArrayList<String>(4)
            var trailing: String? = null

            while (i < input.length) {
                // A ':' at the start of a token takes the rest of the line verbatim, spaces
                // included, so parsed params never start with ':'.
                if (input[i] == ':') {
                    // Trailing param
                    trailing = input.substring(i + 1)
                    break
                }
                val end = input.indexOf(' ', startIndex = i).let { if (it == -1) input.length else it }
                params.add(input.substring(i, end))
                i = skipSpaces(input, end)
            }

            return IrcMessage(
                tags = tags,
                prefix = prefix,
                command = command,
                params = params,
                trailing = trailing,
            )
        }

        private fun parseTags(raw: String): Map<String, String?> {
            if (raw.isEmpty()) return emptyMap()
            val out = LinkedHashMap<String, String?>()
            // Split by ';' - tag escaping ensures actual values won't contain raw ';'
            val parts = raw.split(';')
            for (p in parts) {
                // Empty pieces from ";;" or a trailing ';' are skipped.
                if (p.isEmpty()) continue
                val eq = p.indexOf('=')
                val key = if (eq == -1) p else p.substring(0, eq)
                val value = if (eq == -1) null else unescapeTagValue(p.substring(eq + 1))
                // Entries with empty keys are dropped, and for a repeated key the later value
                // replaces the earlier one while keeping the first insertion position.
                if (key.isNotEmpty()) out[key] = value
            }
            return out
        }

        private fun escapeTagValue(v: String): String {
            val sb = StringBuilder(v.length)
            for (ch in v) {
                when (ch) {
                    '\\' -> sb.append("\\\\")
                    ';' -> sb.append("\\:")
                    ' ' -> sb.append("\\s")
                    '\r' -> sb.append("\\r")
                    '\n' -> sb.append("\\n")
                    else -> sb.append(ch)
                }
            }
            return sb.toString()
        }

        private fun unescapeTagValue(v: String): String {
            val sb = StringBuilder(v.length)
            var i = 0
            while (i < v.length) {
                val ch = v[i]
                if (ch == '\\') {
                    // A lone backslash at the end has no partner to decode, so it is kept as-is.
                    if (i + 1 >= v.length) {
                        // Trailing backslash: keep as-is
                        sb.append('\\')
                        i++
                        continue
                    }
                    val n = v[i + 1]
                    when (n) {
                        '\\' -> sb.append('\\')
                        ':' -> sb.append(';')
                        's' -> sb.append(' ')
                        'r' -> sb.append('\r')
                        'n' -> sb.append('\n')
                        else -> sb.append(n) // unknown escape: drop backslash
                    }
                    // The escape character is consumed together with its backslash.
                    i += 2
                } else {
                    sb.append(ch)
                    i++
                }
            }
            return sb.toString()
        }

        private fun skipSpaces(input: String, start: Int): Int {
            var i = start
            // The returned index is either the first non-space character or the end of the string.
            while (i < input.length && input[i] == ' ') i++
            return i
        }
    }
}
