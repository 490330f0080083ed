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
