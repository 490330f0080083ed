package io.misazo.kirc.transport.internal

import io.misazo.kirc.transport.TransportConfig
import java.net.Socket

internal fun Socket.applyTransportConfig(config: TransportConfig) {
    tcpNoDelay = config.tcpNoDelay
    keepAlive = config.keepAlive
    // soTimeout takes milliseconds, and zero makes reads block without limit.
    config.readTimeout?.let { soTimeout = it.inWholeMilliseconds.toInt() }
}
