/*
 * Holds one channel row from a list, with user count and topic both optional.
 */
package io.misazo.kirc.client.request

data class ListEntry(val channel: String, val users: Int?, val topic: String?)
