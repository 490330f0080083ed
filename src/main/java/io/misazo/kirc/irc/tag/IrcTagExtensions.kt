/*
 * Read-only views of the time, account and msgid tags on an IrcMessage.
 */
package io.misazo.kirc.irc.tag

import io.misazo.kirc.irc.IrcMessage
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

@OptIn(ExperimentalTime::class)
val IrcMessage.serverTime: Instant?
    get() = tags["time"]?.let { Instant.parse(it) }

val IrcMessage.account: String?
    get() = tags["account"]

val IrcMessage.messageId: String?
    get() = tags["msgid"]
