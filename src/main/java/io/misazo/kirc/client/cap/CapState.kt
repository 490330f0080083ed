package io.misazo.kirc.client.cap

/**
 * Current state of IRCv3 capability negotiation.
 *
 * @property offered Capabilities the server advertised via CAP LS.
 * @property enabled Capabilities currently active for this connection
 *   (acknowledged via CAP ACK minus removed via CAP DEL).
 */
public data class CapState(
    val offered: Set<String> = emptySet(),
    val enabled: Set<String> = emptySet(),
)
