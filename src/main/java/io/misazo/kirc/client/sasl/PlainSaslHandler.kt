/*
 * Runs the PLAIN SASL exchange: start requests the mechanism, and handle answers the server's "+"
 * challenge with Base64 credentials and records result numerics in completed and failed.
 */
package io.misazo.kirc.client.sasl

import io.misazo.kirc.irc.IrcMessage
import java.util.Base64

public class PlainSaslHandler(
    private val username: String,
    private val password: String,
    private val sendRaw: suspend (String) -> Unit
) : SaslHandler {
    override var completed: Boolean = false
        private set
    override var failed: Boolean = false
        private set

    override suspend fun start() {
        sendRaw("AUTHENTICATE PLAIN")
    }

    override suspend fun handle(message: IrcMessage) {
        when (message.command) {
            // RPL_SASLSUCCESS, or ERR_SASLALREADY when an earlier exchange authenticated already.
            "903", "907" -> {
                completed = true
            }

            // ERR_NICKLOCKED, ERR_SASLFAIL, ERR_SASLTOOLONG and ERR_SASLABORTED.
            "902", "904", "905", "906" -> {
                failed = true
            }

            "AUTHENTICATE" -> {
                val p = message.params.firstOrNull() ?: return
                // Only an empty "+" challenge sends credentials; any other parameter, or none, is
                // ignored.
                if (p != "+") return

                val payload = plainPayload(username, password)
                // Chunk to avoid oversized AUTHENTICATE lines.
                payload.chunked(400).forEach { chunk ->
                    sendRaw("AUTHENTICATE $chunk")
                }
                // Empty AUTHENTICATE to indicate end of data.
                if (payload.length % 400 == 0) {
                    // E.g. 800 characters go out as two 400-character lines plus this "+"; 450 go
                    // out as 400 and 50, and the short last chunk ends the data.
                    sendRaw("AUTHENTICATE +")
                }
            }
        }
    }

    private fun plainPayload(username: String, password: String): String {
        val u = username.encodeToByteArray()
        val p = password.encodeToByteArray()
        // Layout is NUL, username, NUL, password in UTF-8, with no authorization identity; "ab"
        // and "c" give 5 bytes, which become 8 Base64 characters.
        val out = ByteArray(1 + u.size + 1 + p.size)
        var i = 0
        out[i++] = 0
        u.copyInto(out, destinationOffset = i)
        i += u.size
        out[i++] = 0
        p.copyInto(out, destinationOffset = i)

        return Base64.getEncoder().encodeToString(out)
    }
}
