/*
 * Pairs one nick with its prefix characters, which default to empty.
 */
package io.misazo.kirc.client.request

data class NamesEntry(val nick: String, val prefixes: String = "")
