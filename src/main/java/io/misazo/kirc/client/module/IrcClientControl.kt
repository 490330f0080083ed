package io.misazo.kirc.client.module

import io.misazo.kirc.annotation.InternalKircApi

/**
 * Limited control surface for the IRC client, available to modules.
 *
 * This interface provides explicit lifecycle control over an already-started
 * [IrcClient], without exposing internal session or transport implementation details.
 *
 * ### Design intent
 * - Reconnection is treated as an operational concern, distinct from sending raw
 *   protocol lines.
 * - Disconnect and terminate operations are **not** exposed here.
 *
 * ### Comparison with [IrcModuleContext]
 * - [IrcModuleContext.sendRaw] sends raw IRC commands over the active connection.
 * - [IrcClientControl] controls **connection lifecycle** semantics, not protocol
 *   commands.
 *
 * ### Concurrency semantics
 * - Calls may originate from any coroutine context.
 * - Implementations should serialize lifecycle operations to avoid conflicting
 *   reconnect attempts.
 */
public interface IrcClientControl {
    /**
     * Re-establishes the connection to the same server and port used by the
     * currently running [IrcClient].
     *
     * ### Identity semantics
     * - This method reconnects to the **same server and port** which were originally
     *   selected for this client instance.
     *
     * ### Error handling
     * - Failures are reported by throwing the exception.
     */
    public suspend fun reconnect()

    /**
     * Immediately writes a raw IRC protocol line to the **currently active**
     * transport connection, bypassing the normal outbound queue.
     *
     * This function is intended for **low-level, special-case scenarios** where
     * protocol semantics require out-of-band writes and where queue-based
     * delivery would be insufficient or incorrect.
     *
     * ### Important semantics
     * - No connection attempt is initiated by this call.
     * - The caller is fully responsible for:
     *     - ensuring the transport is connected and alive,
     *     - respecting IRC flood limits,
     *     - avoiding conflicting protocol state transitions.
     *
     * ### Concurrency semantics
     * - May be invoked from any coroutine context.
     *
     * ### Observability & error handling
     * - Failures are reported by throwing the exception.
     *
     * ### Stability
     * This API is internal and may change without notice.
     */
    @InternalKircApi
    public suspend fun writeRawNow(line: String)
}
