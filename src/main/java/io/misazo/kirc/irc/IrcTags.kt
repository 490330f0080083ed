package io.misazo.kirc.irc

import kotlin.time.Instant

/**
 * IRCv3 tag helpers. [IrcMessage.parse] has unescaped the tag values already.
 */
internal fun IrcMessage.tag(name: String): String? = tags[name]

/**
 * IRCv3 server-time tag (`time=`) as an [Instant].
 */
internal val IrcMessage.serverTime: Instant?
    get() {
        val s = tag("time") ?: return null
        // A missing time tag and an unparsable one both yield null instead of throwing.
        return runCatching { Instant.parse(s) }.getOrNull()
    }

internal val IrcMessage.account: String?
    get() = tag("account")

internal val IrcMessage.msgId: String?
    get() = tag("msgid")

internal val IrcMessage.label: String?
    get() = tag("label")

/**
 * This uses the same escapes as the parser. A backslash as the last character is copied unchanged,
 * and an unknown escape such as "\x" yields "x".
 */
private fun unescapeTagValue(raw: String): String {
    val sb = StringBuilder(raw.length)
    var i = 0
    while (i < raw.length) {
        val c = raw[i]
        if (c == '\\' && i != raw.lastIndex) {
            val n = raw[i + 1]
            when (n) {
                ':' -> sb.append(';')
                's' -> sb.append(' ')
                '\\' -> sb.append('\\')
                'r' -> sb.append('\r')
                'n' -> sb.append('\n')
                else -> sb.append(n)
            }
            i += 2
        } else {
            sb.append(c)
            i += 1
        }
    }
    return sb.toString()
}
