package io.misazo.kirc.client.module

/**
 * Lifecycle notifications emitted by the [IrcClient] for use by [IrcModule] implementations.
 *
 * These events provide high-level signals about connection and registration state,
 * allowing modules to react appropriately (e.g., start/stop periodic tasks,
 * send bootstrap commands, or clean up resources).
 *
 * ### Semantics
 * - These represent **signals**, not guaranteed event history — order and timing
 *   may depend on the underlying transport and session implementation.
 * - Lifecycle events are delivered to modules via [IrcModuleContext.lifecycle].
 *
 * ### Use cases
 * - Modules may clear cached state on [Disconnected].
 *
 * @see IrcModuleContext.lifecycle
 */
public sealed interface IrcLifecycleEvent {
    /**
     * The connection to the IRC server has been established.
     */
    public data object Connected: IrcLifecycleEvent

    /**
     * The IRC session has completed registration.
     */
    public data object Registered: IrcLifecycleEvent

    /**
     * The connection attempt ended without registration, for the given [reason].
     */
    public data class ConnectAttemptFailed(val reason: String): IrcLifecycleEvent

    /**
     * The connection to the IRC server has been lost or explicitly terminated.
     */
    public data object Disconnected: IrcLifecycleEvent
}
