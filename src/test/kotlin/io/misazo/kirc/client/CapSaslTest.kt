/*
 * Checks CAP capability negotiation and SASL PLAIN, partly end to end and partly on the
 * negotiator, coordinator and PLAIN handler alone. The end-to-end tests use peerTest: the client
 * connects to a test peer, and each step pairs a line the client must send, read with conn.expect,
 * with the server lines conn.send plays back. The other tests pass a sendRaw lambda that records
 * outgoing lines in a list and feed in messages built with IrcMessage.parse.
 */
package io.misazo.kirc.client

import io.misazo.kirc.client.cap.CapState
import io.misazo.kirc.client.cap.CapStateModule
import io.misazo.kirc.client.internal.CapNegotiator
import io.misazo.kirc.client.sasl.PlainSaslHandler
import io.misazo.kirc.client.sasl.SaslConfig
import io.misazo.kirc.client.sasl.SaslCoordinator
import io.misazo.kirc.irc.IrcMessage
import io.misazo.kirc.testutil.eventually
import io.misazo.kirc.testutil.peerTest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CapSaslTest {
    @Test
    fun `negotiates the offered subset of the requested caps over a multi-line CAP LS`() = peerTest { peer ->
        val caps = setOf("multi-prefix", "server-time", "account-tag")
        // The requested and offered sets overlap only in multi-prefix and server-time: account-tag
        // is never offered, and sasl and away-notify are not requested, so only those two appear
        // in the REQ.
        val client = peer.client(IrcClientConfig(nick = "kirc", requestedCaps = caps))
        val capState = CapStateModule()
        client.registerModule(capState)
        client.connect()
        val conn = peer.accept()
        assertEquals("CAP LS 302", conn.expect("CAP"))
        // The "*" before the trailing of the first LS line marks that more lines follow; the REQ
        // is expected only after the last line and covers caps from both lines.
        conn.send(":irc.test CAP * LS * :multi-prefix sasl", ":irc.test CAP * LS :away-notify server-time")
        assertEquals("CAP REQ :multi-prefix server-time", conn.expect("CAP"))
        conn.send(":irc.test CAP kirc ACK :multi-prefix server-time")
        assertEquals("CAP END", conn.expect("CAP"))
        conn.send(":irc.test 001 kirc :Welcome")
        client.awaitRegistered()

        assertEquals(setOf("multi-prefix", "server-time"), client.negotiatedCaps.value)
        val offered = setOf("multi-prefix", "sasl", "away-notify", "server-time")
        // offered holds all four caps from both LS lines, not just the enabled ones.
        eventually { capState.state.value == CapState(offered = offered, enabled = setOf("multi-prefix", "server-time")) }

        // An ACK entry with a leading "-" acknowledges a removal.
        conn.send(":irc.test CAP kirc ACK :-server-time")
        eventually { capState.state.value.enabled == setOf("multi-prefix") }
        assertEquals(setOf("multi-prefix"), client.negotiatedCaps.value)
    }

    @Test
    fun `a NAK or an LS without any requested cap ends the negotiation`() = runBlocking {
        val sent = mutableListOf<String>()
        val negotiator = CapNegotiator(requestedCaps = setOf("sasl"), sendRaw = { sent += it })
        negotiator.handle(IrcMessage.parse(":irc.test CAP * LS :sasl"))
        negotiator.handle(IrcMessage.parse(":irc.test CAP kirc NAK :sasl"))
        negotiator.reset()
        negotiator.handle(IrcMessage.parse(":irc.test CAP * LS :away-notify"))
        // Trace: the LS offering sasl gives the REQ, and the NAK ends with CAP END. After reset,
        // an LS without sasl ends with CAP END and no REQ. Nothing was ever ACKed, so the set
        // stays empty.
        assertEquals(listOf("CAP REQ :sasl", "CAP END", "CAP END"), sent)
        assertEquals(emptySet<String>(), negotiator.negotiatedCaps.value)
    }

    @Test
    fun `SASL PLAIN authenticates before CAP END`() = peerTest { peer ->
        val config = IrcClientConfig(nick = "kirc", requestedCaps = setOf("sasl"), sasl = SaslConfig.Plain("u", "p"))
        val client = peer.client(config)
        client.connect()
        val conn = peer.accept()
        conn.expect("CAP LS")
        conn.send(":irc.test CAP * LS :sasl")
        assertEquals("CAP REQ :sasl", conn.expect("CAP"))
        conn.send(":irc.test CAP kirc ACK :sasl")
        assertEquals("AUTHENTICATE PLAIN", conn.expect("AUTHENTICATE"))
        conn.send("AUTHENTICATE +")
        assertEquals("AUTHENTICATE AHUAcA==", conn.expect("AUTHENTICATE"))
        // No CAP END may go out while the SASL exchange is still open.
        assertTrue(conn.drain().none { it.startsWith("CAP") })
        conn.send(":irc.test 900 kirc kirc!u@h u :You are now logged in", ":irc.test 903 kirc :SASL successful")
        // Only after 903 finishes the exchange is CAP END sent.
        assertEquals("CAP END", conn.expect("CAP"))
    }

    @Test
    fun `an aborted or an already authenticated SASL exchange is done too`() = runBlocking {
        for (code in listOf("906", "907")) {
            var done = 0
            // A fresh coordinator for each code keeps done counting a single exchange; 906 and 907
            // must each call onDone exactly once.
            val sasl = SaslCoordinator(config = SaslConfig.Plain("u", "p"), sendRaw = {}, onDone = { done++ })
            sasl.startIfConfigured()
            sasl.handle(IrcMessage.parse(":irc.test $code kirc :SASL ended"))
            assertEquals(1, done, code)
        }
    }

    @Test
    fun `a PLAIN payload of exactly 400 characters is followed by an empty AUTHENTICATE`() = runBlocking {
        // Returns the AUTHENTICATE lines that a fresh PLAIN handler sends in answer to one empty
        // challenge.
        fun linesFor(password: String) = mutableListOf<String>().also { sent ->
            runBlocking {
                // 2 NUL bytes + 1 + password bytes; 300 bytes encode to 400 Base64 characters.
                PlainSaslHandler(username = "u", password = password, sendRaw = { sent += it })
                    .handle(IrcMessage.parse("AUTHENTICATE +"))
            }
        }
        // 297 password bytes make 300 bytes, exactly 400 characters. A last chunk of full length
        // is therefore followed by "AUTHENTICATE +", one character long, to mark the end.
        val exact = linesFor("p".repeat(297))
        assertEquals(listOf(400, 1), exact.map { it.removePrefix("AUTHENTICATE ").length })
        assertEquals("AUTHENTICATE +", exact.last())
        // 300 password bytes make 303 bytes, which is 404 characters: one full chunk of 400 and a
        // 4-character rest, with no empty line after it.
        val longer = linesFor("p".repeat(300))
        assertEquals(listOf(400, 4), longer.map { it.removePrefix("AUTHENTICATE ").length })
    }
}
