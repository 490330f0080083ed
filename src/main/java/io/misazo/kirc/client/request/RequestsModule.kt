package io.misazo.kirc.client.request

import io.misazo.kirc.client.module.IrcModule
import io.misazo.kirc.client.module.IrcModuleContext
import io.misazo.kirc.irc.IrcMessage
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RequestsModule : IrcModule {
    /**
     * Assigned only in onAttach, so startRequest and the request helpers must not be called before
     * the module is attached, or reading this lateinit property throws.
     */
    private lateinit var context: IrcModuleContext
    private var job: Job? = null
    /**
     * A copy-on-write list lets dispatch iterate a stable snapshot while startRequest adds entries
     * from other coroutines.
     */
    private val pending = CopyOnWriteArrayList<Pending<*>>()

    override suspend fun onAttach(context: IrcModuleContext) {
        this.context = context
        // Every incoming message goes through dispatch for as long as this job runs; cancelling it
        // in onDetach stops all matching.
        job = context.scope.launch {
            context.messages.collect { dispatch(it) }
        }
    }

    override suspend fun onDetach() {
        job?.cancel()
        // Cancelling each deferred makes callers waiting on an unfinished request fail with a
        // cancellation instead of waiting forever.
        pending.forEach { it.deferred.cancel() }
        pending.clear()
    }

    /**
     * Every pending request sees every message, so one message can finish several requests at
     * once; finished ones are gathered first and removed in a single removeAll.
     */
    private fun dispatch(message: IrcMessage) {
        val completed = ArrayList<Pending<*>>()
        for (p in pending) {
            if (p.handle(message)) completed += p
        }
        if (completed.isNotEmpty()) {
            pending.removeAll(completed)
        }
    }

    fun <T : Any> startRequest(
        send: suspend (IrcModuleContext) -> Unit,
        request: NumericRequest<T>
    ): RequestHandle<T> {
        // The request is added to pending before the send coroutine is launched, so a reply that
        // arrives right after the command goes out is still matched.
        val deferred = CompletableDeferred<T>()
        val pendingRequest = Pending(request, deferred)
        pending += pendingRequest
        context.scope.launch {
            // If sending throws, the handle's deferred fails with that exception rather than
            // staying incomplete.
            runCatching { send(context) }
                .onFailure { deferred.completeExceptionally(it) }
        }
        return RequestHandle(deferred)
    }

    fun whois(nick: String): RequestHandle<WhoisResult> {
        val result = WhoisResult()
        // Only numerics whose second parameter equals the requested nick, ignoring case, are used,
        // so concurrent WHOIS replies for other nicks are skipped; for example ":srv 311 me Alice
        // u h * :Real" gives params[1] = "Alice".
        val request = NumericRequest(result) { acc: WhoisResult, msg: IrcMessage ->
            if (!msg.isNumeric) return@NumericRequest false
            val code = msg.numericCode ?: return@NumericRequest false

            val describedNick = msg.params.getOrNull(1)
            if (describedNick == null || !describedNick.equals(nick, ignoreCase = true)) {
                return@NumericRequest false
            }

            when (code) {
                // RPL_WHOISUSER
                311 -> {
                    acc.nick = describedNick
                    acc.user = msg.params.getOrNull(2)
                    acc.host = msg.params.getOrNull(3)
                    acc.realName = msg.trailing
                    false
                }
                // RPL_WHOISCHANNELS
                319 -> {
                    // Blank pieces are dropped so doubled or trailing spaces in the channel list
                    // add no empty entries.
                    msg.trailing?.let { trailing ->
                        acc.channelsInternal += trailing.split(' ').filter { it.isNotBlank() }
                    }
                    false
                }
                // RPL_ENDOFWHOIS
                318 -> true
                else -> false
            }
        }
        return startRequest({ it.sendRaw("WHOIS $nick") }, request)
    }

    fun names(channel: String): RequestHandle<NamesResult> {
        val result = NamesResult(channel = channel)
        val request = NumericRequest(result) { acc: NamesResult, msg: IrcMessage ->
            if (!msg.isNumeric) return@NumericRequest false
            val code = msg.numericCode ?: return@NumericRequest false

            when (code) {
                // In a 353 reply the channel is the third parameter, after the own nick and the
                // channel-type symbol: "me = #ch" gives params[2] = "#ch".
                353 -> {
                    // :server 353 me = #ch :nick1 @nick2 +nick3
                    val ch = msg.params.getOrNull(2) ?: return@NumericRequest false
                    if (!ch.equals(channel, ignoreCase = true)) return@NumericRequest false
                    val names = msg.trailing?.split(' ')?.filter { it.isNotBlank() } ?: emptyList()
                    names.forEach { raw ->
                        val (prefixes, nick) = splitUserPrefixes(raw)
                        acc.entriesInternal += NamesEntry(nick = nick, prefixes = prefixes)
                    }
                    false
                }
                366 -> {
                    // :server 366 me #ch :End of /NAMES list.
                    val ch = msg.params.getOrNull(1) ?: return@NumericRequest false
                    // The request ends only when the end-of-names reply is for this channel; an
                    // end marker for another channel is ignored.
                    ch.equals(channel, ignoreCase = true)
                }
                else -> false
            }
        }
        return startRequest({ it.sendRaw("NAMES $channel") }, request)
    }

    fun list(mask: String? = null): RequestHandle<ListResult> {
        val result = ListResult()
        val request = NumericRequest(result) { acc: ListResult, msg: IrcMessage ->
            if (!msg.isNumeric) return@NumericRequest false
            val code = msg.numericCode ?: return@NumericRequest false

            when (code) {
                322 -> {
                    // :server 322 me #channel 123 :topic
                    val channel = msg.params.getOrNull(1) ?: return@NumericRequest false
                    // A user count that is missing or not a number is stored as null instead of
                    // failing the whole entry.
                    val users = msg.params.getOrNull(2)?.toIntOrNull()
                    acc.entriesInternal += ListEntry(channel = channel, users = users, topic = msg.trailing)
                    false
                }
                // RPL_LISTEND
                323 -> true
                else -> false
            }
        }

        // A null or blank mask sends a bare LIST, which asks for every channel.
        val cmd = if (mask.isNullOrBlank()) "LIST" else "LIST $mask"
        return startRequest({ it.sendRaw(cmd) }, request)
    }

    private fun splitUserPrefixes(raw: String): Pair<String, String> {
        // Most common IRCd prefix characters.
        val knownPrefixes = "~&@%+"
        var idx = 0
        // Leading prefix characters are counted until the first non-prefix one: "@+bob" gives idx
        // 2, prefixes "@+" and nick "bob"; a name made only of prefixes yields an empty nick.
        while (idx < raw.length && knownPrefixes.contains(raw[idx])) idx++
        val prefixes = raw.substring(0, idx)
        val nick = raw.substring(idx)
        return prefixes to nick
    }

    private class Pending<T : Any>(
        val request: NumericRequest<T>,
        val deferred: CompletableDeferred<T>
    ) {
        /**
         * Returns true once the request reports it is done, and only then completes the deferred
         * with the accumulated result.
         */
        fun handle(message: IrcMessage): Boolean {
            val done = request.handle(message)
            if (done) deferred.complete(request.result())
            return done
        }
    }
}
