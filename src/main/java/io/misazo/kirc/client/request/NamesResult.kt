/*
 * Gathers nick entries for one channel; entries and nicks each build a fresh list on every read.
 */
package io.misazo.kirc.client.request

class NamesResult(val channel: String) {
    internal val entriesInternal: MutableList<NamesEntry> = mutableListOf()

    val entries: List<NamesEntry> get() = entriesInternal.toList()
    val nicks: List<String> get() = entriesInternal.map { it.nick }
}
