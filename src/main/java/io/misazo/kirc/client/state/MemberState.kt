/*
 * Pairs a nick with its set of mode characters.
 */
package io.misazo.kirc.client.state

data class MemberState(
    val nick: String,
    val modes: Set<Char>
)
