/*
 * Mutable holder whose nick, user, host and real name stay null until set; channels returns a
 * copy.
 */
package io.misazo.kirc.client.request

class WhoisResult {
    var nick: String? = null
    var user: String? = null
    var host: String? = null
    var realName: String? = null
    internal val channelsInternal: MutableList<String> = mutableListOf()
    val channels: List<String> get() = channelsInternal.toList()
}
