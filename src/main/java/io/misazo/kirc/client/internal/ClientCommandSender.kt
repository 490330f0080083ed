/*
 * Formats outgoing IRC commands as raw lines and hands each to sendRaw; free text follows a ":" so
 * it may contain spaces.
 */
package io.misazo.kirc.client.internal

class ClientCommandSender(
    private val sendRaw: suspend (String) -> Unit
) {
    // === CHANNEL ===
    suspend fun join(channel: String, key: String?) {
        // A null or empty key is left out, giving a plain JOIN.
        if (key.isNullOrEmpty()) sendRaw("JOIN $channel") else sendRaw("JOIN $channel $key")
    }

    suspend fun part(channel: String, message: String?) {
        if (message.isNullOrEmpty()) sendRaw("PART $channel") else sendRaw("PART $channel :$message")
    }

    suspend fun privmsg(target: String, text: String) { sendRaw("PRIVMSG $target :$text") }

    suspend fun notice(target: String, text: String) { sendRaw("NOTICE $target :$text") }

    suspend fun nick(newNick: String) { sendRaw("NICK $newNick") }

    /**
     * A null or empty message sends a bare QUIT.
     */
    suspend fun quit(message: String?) {
        if (message.isNullOrEmpty()) sendRaw("QUIT") else sendRaw("QUIT :$message")
    }
}
