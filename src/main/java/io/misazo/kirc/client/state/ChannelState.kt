/*
 * Holds one channel's read-only member map, nullable topic, mode characters, optional key and
 * limit.
 */
package io.misazo.kirc.client.state

data class ChannelState(
    val name: String,
    val members: Map<String, MemberState>,
    val topic: String?,
    val channelModes: Set<Char> = emptySet(),
    val key: String? = null,
    val limit: Int? = null
)
