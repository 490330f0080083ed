/*
 * A closed set of typed IRC events, each keeping the parsed IrcMessage it came from next to the
 * fields pulled out for its command, with Raw holding any message that has no richer shape.
 */
package io.misazo.kirc.client.event

import io.misazo.kirc.irc.IrcMessage

sealed interface IrcEvent {
    /**
     * Every variant keeps the whole message, so handlers can still read prefix or parameters that
     * the variant does not lift out.
     */
    val message: IrcMessage

    data class Ping(override val message: IrcMessage, val token: String) : IrcEvent
    data class Privmsg(
        override val message: IrcMessage,
        val fromNick: String?,
        val target: String,
        val text: String
    ) : IrcEvent

    data class Notice(
        override val message: IrcMessage,
        val fromNick: String?,
        val target: String,
        val text: String
    ) : IrcEvent

    data class Join(override val message: IrcMessage, val nick: String?, val channel: String) : IrcEvent
    data class Part(override val message: IrcMessage, val nick: String?, val channel: String) : IrcEvent

    data class Numeric(override val message: IrcMessage, val code: Int) : IrcEvent
    data class Raw(override val message: IrcMessage) : IrcEvent
}
