/*
 * Builds the handler for the configured mechanism once per connection and forwards every server
 * message to it. After a SASL result numeric, it calls onDone once the handler reports completed
 * or failed; reset allows a fresh start.
 */
package io.misazo.kirc.client.sasl

import io.misazo.kirc.irc.IrcMessage

public class SaslCoordinator(
    private val config: SaslConfig?,
    private val sendRaw: suspend (String) -> Unit,
    private val onDone: suspend () -> Unit
) {
    private var handler: SaslHandler? = null
    private var started = false

    public fun isConfigured(): Boolean = config != null
    public val done: Boolean
        get() = handler?.let { it.completed || it.failed } == true

    public suspend fun startIfConfigured() {
        if (started) return
        val cfg = config ?: return
        started = true

        handler =
            when (cfg) {
                is SaslConfig.Plain -> {
                    PlainSaslHandler(cfg.username, cfg.password, sendRaw).also { it.start() }
                }
            }
    }

    public suspend fun handle(msg: IrcMessage) {
        // The handler sees the message first, so any result it carries already counts in done
        // below.
        handler?.handle(msg)
        when (msg.command) {
            "902",
            "903",
            "904",
            "905",
            "906",
            "907",
            -> if (done) onDone()
        }
    }

    public fun reset() {
        handler = null
        started = false
    }
}
