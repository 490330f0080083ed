package io.misazo.kirc.transport.internal

import io.misazo.kirc.transport.TransportConfig
import java.net.Socket

internal fun Socket.applyTransportConfig(config: TransportConfig) {
    tcpNoDelay = config.tcpNoDelay
    keepAlive = config.keepAlive
    // soTimeout takes milliseconds as an Int, and zero makes reads block without limit, so a long
    // timeout is capped at Int.MAX_VALUE and a positive one under 1 ms is raised to 1 ms.
    config.readTimeout?.let {
        val ms = it.inWholeMilliseconds.coerceAtMost(Int.MAX_VALUE.toLong())
        soTimeout = if (it.isPositive()) ms.coerceAtLeast(1L).toInt() else ms.toInt()
    }
}
