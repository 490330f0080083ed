/*
 * Collects list entries internally and exposes them only as a copied snapshot.
 */
package io.misazo.kirc.client.request

class ListResult {
    internal val entriesInternal: MutableList<ListEntry> = mutableListOf()
    val entries: List<ListEntry> get() = entriesInternal.toList()
}
