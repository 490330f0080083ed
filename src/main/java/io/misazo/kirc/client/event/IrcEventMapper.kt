/*
 * Turns one parsed IrcMessage into its IrcEvent by checking for numerics first, then a few known
 * commands, and returning Raw when the command is unknown or lacks the fields its event needs.
 */
package io.misazo.kirc.client.event

import io.misazo.kirc.irc.IrcMessage

object IrcEventMapper {

    fun map(msg: IrcMessage): IrcEvent {
        // Numeric replies are caught before the command switch; the !! assumes isNumeric implies a
        // code.
        if (msg.isNumeric) return IrcEvent.Numeric(msg, msg.numericCode!!)

        return when (msg.command) {
            "PING" -> IrcEvent.Ping(msg, msg.trailing ?: msg.params.firstOrNull() ?: "")

            "PRIVMSG" -> {
                val target = msg.params.firstOrNull()
                val text = msg.trailing
                // A missing target or trailing text gives Raw instead of an event with empty
                // fields.
                if (target != null && text != null) IrcEvent.Privmsg(msg, msg.nickFromPrefix, target, text)
                else IrcEvent.Raw(msg)
            }

            "NOTICE" -> {
                val target = msg.params.firstOrNull()
                val text = msg.trailing
                if (target != null && text != null) IrcEvent.Notice(msg, msg.nickFromPrefix, target, text)
                else IrcEvent.Raw(msg)
            }

            "JOIN" -> {
                // JOIN reads the trailing part before the first parameter, while PART reads only
                // the parameters.
                val ch = msg.trailing ?: msg.params.firstOrNull()
                if (ch != null) IrcEvent.Join(msg, msg.nickFromPrefix, ch)
                else IrcEvent.Raw(msg)
            }

            "PART" -> {
                val ch = msg.params.firstOrNull()
                if (ch != null) IrcEvent.Part(msg, msg.nickFromPrefix, ch)
                else IrcEvent.Raw(msg)
            }

            else -> IrcEvent.Raw(msg)
        }
    }
}
