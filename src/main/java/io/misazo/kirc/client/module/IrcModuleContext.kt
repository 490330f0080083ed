package io.misazo.kirc.client.module

import io.misazo.kirc.client.IrcClientError
import io.misazo.kirc.client.IrcConnectionState
import io.misazo.kirc.client.event.IrcEvent
import io.misazo.kirc.client.session.RegistrationState
import io.misazo.kirc.irc.IrcMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Public handle to [IrcClient] APIs that are available to [IrcModule] implementations.
 * An [IrcModuleContext] is passed to modules on attach.
 *
 * ### Stability contract
 * This interface is part of the module extension point: prefer calling these APIs
 * rather than reaching into internal implementation details.
 */
public interface IrcModuleContext {
    /**
     * Coroutine scope in which modules launch their background work.
     *
     * Example:
     * ```kotlin
     * override suspend fun onAttach(ctx: IrcModuleContext) {
     *     ctx.scope.launch {
     *         ctx.events.collect { event -> ... }
     *     }
     * }
     * ```
     */
    public val scope: CoroutineScope

    /**
     * A flow of inbound [IrcMessage] objects.
     *
     * This is a **high-volume** stream; prefer [events] when only consuming typed events.
     */
    public val messages: Flow<IrcMessage>

    /**
     * The typed event stream for the connected IRC client.
     */
    public val events: Flow<IrcEvent>

    /**
     * A flow of client errors.
     *
     * Modules may observe this for logging or analytics but are not required to.
     */
    public val errors: Flow<IrcClientError>

    /**
     * A flow notifying the module of connection lifecycle changes.
     *
     * Possible signals include:
     * - Connection established
     * - Registration complete
     * - Disconnection
     */
    public val lifecycle: Flow<IrcLifecycleEvent>

    /**
     * A state flow holding the current set of IRCv3 capabilities that have
     * been negotiated with the server.
     */
    public val negotiatedCaps: StateFlow<Set<String>>

    /**
     * A state flow representing the connection state.
     */
    public val connectionState: StateFlow<IrcConnectionState>

    /**
     * A state flow representing the IRC registration state.
     */
    public val registrationState: StateFlow<RegistrationState>

    /**
     * Control surface for the running [IrcClient].
     *
     * Modules do **not** have direct access to the underlying transport, session,
     * or connection management logic. Instead, they may perform a small, well-defined
     * set of control operations through this interface.
     *
     * @see IrcClientControl
     */
    public val control: IrcClientControl

    /**
     * Sends a raw line to the active transport connection.
     *
     * @param line A complete IRC line without the trailing CRLF.
     */
    public suspend fun sendRaw(line: String)
}
