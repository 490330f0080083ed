/*
 * Keeps a result value and hands it, with each incoming message, to onMessage, whose Boolean
 * handle returns.
 */
package io.misazo.kirc.client.request

import io.misazo.kirc.irc.IrcMessage

class NumericRequest<T : Any>(
    private val initial: T,
    private val onMessage: (T, IrcMessage) -> Boolean
) {
    private var result = initial

    internal fun handle(message: IrcMessage): Boolean = onMessage(result, message)

    fun result(): T = result
}
