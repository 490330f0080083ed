/*
 * Models a message source as either a server name or a user with optional user and host parts.
 * parse splits raw text at the first '!' and the first '@', and render joins the parts back with
 * those separators.
 */
package io.misazo.kirc.irc

public sealed interface Prefix {
    public data class User(
        val nick: String,
        val user: String? = null,
        val host: String? = null,
    ) : Prefix

    public data class Server(val name: String) : Prefix

    public fun render(): String = when (this) {
        is Server -> name
        is User -> buildString {
            append(nick)
            if (user != null) append('!').append(user)
            if (host != null) append('@').append(host)
        }
    }

    public companion object {
        /**
         * For example, "n!u@h" yields User("n", "u", "h"), "n@h" yields User("n", null, "h"), and
         * "a.b" yields Server("a.b").
         */
        public fun parse(raw: String): Prefix {
            val excl = raw.indexOf('!')
            val at = raw.indexOf('@')
            val nick: String
            val user: String?
            val host: String?
            when {
                excl >= 0 -> {
                    nick = raw.substring(0, excl)
                    // If '@' comes before '!', this range is inverted and substring throws.
                    val userEnd = if (at >= 0) at else raw.length
                    // Empty parts become null, so parsing "n!@h" and rendering the result gives
                    // "n@h".
                    user = raw.substring(excl + 1, userEnd).nullIfEmpty()
                    host = if (at >= 0) raw.substring(at + 1).nullIfEmpty() else null
                }
                at >= 0 -> {
                    nick = raw.substring(0, at)
                    user = null
                    host = raw.substring(at + 1).nullIfEmpty()
                }
                else -> {
                    nick = raw
                    user = null
                    host = null
                }
            }
            // Without user and host parts, a name containing '.' or ':' is taken as a server.
            if (user == null && host == null && (nick.contains('.') || nick.contains(':'))) {
                return Server(nick)
            }
            return User(nick, user, host)
        }

        private fun String?.nullIfEmpty(): String? = this?.takeIf { it.isNotEmpty() }
    }
}
