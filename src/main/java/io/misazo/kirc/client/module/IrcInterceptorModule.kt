package io.misazo.kirc.client.module

import io.misazo.kirc.irc.IrcMessage

/**
 * A special-purpose [IrcModule] that can inspect or modify IRC messages
 * as they flow through the client pipeline, both inbound and outbound.
 *
 * ### Execution flow
 * - [onInbound] is invoked for each message received from the server.
 * - [onOutbound] is invoked for each message before it is sent.
 *
 * ### Return semantics
 * - Returning a modified [IrcMessage] allows changing its content before the next
 *   module sees it.
 * - The default implementations return the message unchanged.
 *
 * ### Implementation notes
 * - It is the module’s responsibility to avoid expensive work here, since this runs
 *   on the message pipeline.
 * - Thread safety is the module’s responsibility if it holds internal state.
 */
public interface IrcInterceptorModule : IrcModule {
    /**
     * By default the inbound message passes through unchanged. The nullable return type lets an
     * override return null instead of a message.
     */
    public suspend fun onInbound(message: IrcMessage): IrcMessage? = message

    /**
     * By default each outbound message passes through unchanged before it is sent.
     */
    public suspend fun onOutbound(message: IrcMessage): IrcMessage? = message
}
