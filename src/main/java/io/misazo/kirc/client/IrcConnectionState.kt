package io.misazo.kirc.client

/**
 * Lifecycle states the client transitions through.
 */
enum class IrcConnectionState {
    /** No active transport. */
    Disconnected,
    /** A connection attempt is in progress. */
    Connecting,
    /** Transport is up; registration not yet complete. */
    Connected,
    /** Registration with the server is complete. */
    Registered,
}
