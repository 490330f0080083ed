/*
 * Immutable socket and TLS options with defaults; applyTransportConfig copies the TCP flags and
 * read timeout onto a Socket.
 */
package io.misazo.kirc.transport

import javax.net.ssl.SSLContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * A null readTimeout leaves the socket's existing soTimeout unchanged.
 */
data class TransportConfig(
    val connectTimeout: Duration = 10.seconds,
    val readTimeout: Duration? = null,
    val tcpNoDelay: Boolean = true,
    val keepAlive: Boolean = true,
    val sslContext: SSLContext? = null,
    val verifyHostname: Boolean = true
)
