package io.misazo.kirc.client

/**
 * Sealed, so a when over these errors can be exhaustive without an else branch.
 */
sealed interface IrcClientError {
    /** A received line could not be parsed. */
    data class ParseError(val rawLine: String, val cause: Throwable) : IrcClientError

    /** The underlying transport failed. */
    data class TransportError(val cause: Throwable) : IrcClientError

    /** Catch-all for protocol-state failures. */
    data class ProtocolError(val message: String) : IrcClientError
}
