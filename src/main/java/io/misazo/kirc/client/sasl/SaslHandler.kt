/*
 * One SASL mechanism: start opens the exchange, and handle reads replies and sets completed or
 * failed.
 */
package io.misazo.kirc.client.sasl

import io.misazo.kirc.irc.IrcMessage

public interface SaslHandler {
    public suspend fun start()

    public suspend fun handle(message: IrcMessage)

    public val completed: Boolean
    public val failed: Boolean
}
