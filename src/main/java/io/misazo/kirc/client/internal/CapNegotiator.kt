/*
 * Drives IRC capability negotiation: startIfNeeded sends CAP LS 302, then handle dispatches each
 * incoming CAP reply by subcommand. LS lines are buffered until the final one, and the requested
 * caps that the server offers go out in one CAP REQ. ACKs update negotiatedCaps and may start
 * SASL. CAP END goes out once, after listing ends and after any started SASL exchange is reported
 * done; notifySaslDone retries it. reset clears all state so the same instance can negotiate
 * again.
 */
package io.misazo.kirc.client.internal

import io.misazo.kirc.annotation.InternalKircApi
import io.misazo.kirc.irc.IrcMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@InternalKircApi
class CapNegotiator(
    private val requestedCaps: Set<String>,
    private val sendRaw: suspend (String) -> Unit,
    private val saslRequested: Boolean = false,
    private val startSasl: (suspend () -> Unit)? = null,
    private val isSaslDone: (() -> Boolean)? = null,
) {
    private val _negotiated = MutableStateFlow<Set<String>>(emptySet())
    val negotiatedCaps: StateFlow<Set<String>> = _negotiated.asStateFlow()

    private var lsAccumulating = false
    private val lsParts = ArrayList<String>(4)
    private var reqSent = false
    private var endSent = false
    private var saslStarted = false

    suspend fun startIfNeeded() {
        if (requestedCaps.isEmpty()) return
        sendRaw("CAP LS 302")
    }

    suspend fun handle(msg: IrcMessage) {
        // params shape: :server CAP * LS :caps, subcommand at index 1
        val sub = msg.params.getOrNull(1) ?: return
        val maybeAsterisk = msg.params.getOrNull(2)

        when (sub) {
            "LS" -> handleLs(msg, continues = maybeAsterisk == "*")
            "ACK" -> handleAck(msg)
            "NAK" -> handleNak()
            else -> Unit
        }
    }

    /**
     * Joins the middle params from startIndexInParams onward with the trailing text, then splits
     * on spaces; e.g. params [*, LS, *] with trailing "sasl multi-prefix" and index 3 yields
     * {sasl, multi-prefix}.
     */
    private fun capListFrom(msg: IrcMessage, startIndexInParams: Int): Set<String> {
        val tail = msg.trailing?.trim() ?: ""
        val midTokens = msg.params.drop(startIndexInParams).joinToString(" ")
        val capList = listOf(midTokens.trim(), tail)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .trim()
        if (capList.isBlank()) return emptySet()
        return capList.split(' ').asSequence().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    private suspend fun handleLs(msg: IrcMessage, continues: Boolean) {
        // A continuation line has "*" at index 2, so its cap tokens start one index later.
        val caps = capListFrom(msg, if (continues) 3 else 2)
        if (caps.isNotEmpty()) lsParts += caps.joinToString(" ")

        lsAccumulating = continues
        if (continues) return

        val serverCaps = lsParts.joinToString(" ")
            .split(' ')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()

        lsParts.clear()
        lsAccumulating = false

        // Only requested caps the server advertised are asked for; if none match, or a REQ was
        // already sent, negotiation falls through to CAP END.
        if (!reqSent && requestedCaps.isNotEmpty()) {
            val toRequest = requestedCaps.intersect(serverCaps)
            if (toRequest.isNotEmpty()) {
                reqSent = true
                sendRaw("CAP REQ :" + toRequest.joinToString(" "))
                return
            }
        }
        sendEndIfNeeded()
    }

    private suspend fun handleAck(msg: IrcMessage) {
        val acked = capListFrom(msg, 2)
        if (acked.isNotEmpty()) {
            // ACKs add to the set, so several ACK lines accumulate; a leading "-" acknowledges a
            // removal.
            val (removed, added) = acked.partition { it.startsWith("-") }
            _negotiated.value = _negotiated.value + added - removed.map { it.removePrefix("-") }.toSet()
            // Tests the raw acked tokens, so an ACK of "-sasl" does not start SASL, and startSasl
            // runs at most once until reset.
            if (saslRequested && !saslStarted && "sasl" in acked) {
                saslStarted = true
                startSasl?.invoke()
            }
        }
        sendEndIfNeeded()
    }

    private suspend fun handleNak() { sendEndIfNeeded() }

    /**
     * END goes out at most once, never while LS lines are still arriving, and never when no caps
     * were requested, since startIfNeeded never opened negotiation then.
     */
    private suspend fun sendEndIfNeeded() {
        if (endSent) return
        if (requestedCaps.isEmpty()) return
        if (lsAccumulating) return
        // If sasl has started, wait for completion before END
        if (saslRequested && saslStarted && !(isSaslDone?.invoke() ?: false)) return
        endSent = true
        sendRaw("CAP END")
    }

    /**
     * After this, negotiatedCaps collectors see an empty set and the next LS starts a fresh
     * request.
     */
    fun reset() {
        lsAccumulating = false
        lsParts.clear()
        reqSent = false
        endSent = false
        _negotiated.value = emptySet()
        saslStarted = false
    }

    /** External helper to signal SASL completion and advance to CAP END if needed. */
    suspend fun notifySaslDone() { sendEndIfNeeded() }
}
