/*
 * Checks reconnection against a ScriptedPeer that plays the server, closing or refusing sockets to
 * simulate lost connections. The shared quickly strategy shortens every retry to 100 ms and
 * records the attempt index it is asked for. So asserts on attempts show how many reconnects ran
 * and whether the backoff restarted. JUnit makes a fresh instance per test, so attempts starts
 * empty each time.
 */
package io.misazo.kirc.client

import io.misazo.kirc.client.reconnect.AutoRejoinModule
import io.misazo.kirc.client.reconnect.ExponentialBackoff
import io.misazo.kirc.client.reconnect.ReconnectManager
import io.misazo.kirc.client.reconnect.ReconnectModule
import io.misazo.kirc.client.reconnect.ReconnectStrategy
import io.misazo.kirc.client.request.RequestsModule
import io.misazo.kirc.client.state.ChannelTrackerModule
import io.misazo.kirc.testutil.PeerConnection
import io.misazo.kirc.testutil.eventually
import io.misazo.kirc.testutil.peerTest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ReconnectTest {
    private val attempts = CopyOnWriteArrayList<Int>()
    private val quickly = ReconnectStrategy { attempt -> attempts += attempt; 100.milliseconds }

    /**
     * Plays the server side of registration with capability negotiation. expect skips lines that
     * do not start with its prefix, so CAP LS 302 must come before USER: a USER line read while
     * waiting for CAP would be skipped and lost.
     */
    private suspend fun PeerConnection.registerWithCap() {
        assertEquals("CAP LS 302", expect("CAP"))
        expect("USER")
        send(":irc.test CAP * LS :multi-prefix")
        assertEquals("CAP REQ :multi-prefix", expect("CAP"))
        send(":irc.test CAP kirc ACK :multi-prefix")
        assertEquals("CAP END", expect("CAP"))
        send(":irc.test 001 kirc :Welcome")
    }

    @Test
    fun `after each lost connection the client re-registers, rejoins once and its requests see each nick once`() = peerTest { peer ->
        val client = peer.client(IrcClientConfig(nick = "kirc", requestedCaps = setOf("multi-prefix")))
        val requests = RequestsModule()
        client.registerModule(ReconnectModule(strategy = quickly))
        client.registerModule(AutoRejoinModule(selfNick = "kirc", joinDelay = 10.milliseconds))
        client.registerModule(requests)
        client.connect()
        var conn = peer.accept()
        conn.registerWithCap()
        client.join(channel = "#k")
        conn.expect("JOIN #k")
        conn.send(":kirc!u@h JOIN :#k")

        // Two rounds of loss: each closes the socket from the server side and scripts the full
        // registration on the next accepted one.
        repeat(2) {
            conn.close()
            conn = peer.accept()
            conn.registerWithCap()
            assertEquals("JOIN #k", conn.expect("JOIN"))
            conn.send(":kirc!u@h JOIN :#k")
            // The request is made only after the rejoin, and the expected list holds each nick
            // once with alice's @ removed.
            val names = requests.names(channel = "#k")
            conn.expect("NAMES #k")
            conn.send(":irc.test 353 kirc = #k :kirc @alice", ":irc.test 366 kirc #k :End")
            assertEquals(listOf("kirc", "alice"), names.await(timeout = 5.seconds).nicks)
            assertTrue(conn.drain().none { it.startsWith("JOIN") })
        }
        // Registration resets the backoff, so each loss starts again at attempt 0.
        assertEquals(listOf(0, 0), attempts)
    }

    @Test
    fun `a server that is down for several attempts is reached once it is back`() = peerTest { peer ->
        val client = peer.client()
        client.registerModule(ReconnectModule(strategy = quickly))
        client.connect()
        val conn = peer.acceptRegistered()
        client.awaitRegistered()
        // With the listening socket closed, every reconnect attempt fails, so attempts grows while
        // the state stays Disconnected.
        peer.stopListening()
        conn.close()
        eventually { attempts.size >= 4 }
        assertEquals(IrcConnectionState.Disconnected, client.state.value)

        peer.listenAgain()
        peer.acceptRegistered()
        eventually { client.state.value == IrcConnectionState.Registered }
    }

    @Test
    fun `rounds of connect, join and disconnect keep modules working and the connection up`() = peerTest { peer ->
        val client = peer.client(scope = this)
        val tracker = ChannelTrackerModule()
        client.registerModule(tracker)
        client.registerModule(ReconnectModule(strategy = quickly))
        repeat(3) { round ->
            client.connect()
            val conn = peer.acceptRegistered()
            client.awaitRegistered()
            conn.send(":kirc!u@h JOIN :#round$round")
            eventually { tracker.users("#round$round") == setOf("kirc") }
            assertTrue(conn.drain(window = 500.milliseconds).isEmpty())
            assertEquals(IrcConnectionState.Registered, client.state.value)
            client.disconnect(message = "round $round")
            // untilClosed collects until the client closes the socket, so QUIT must be the last
            // line sent.
            assertEquals("QUIT :round $round", conn.untilClosed().last())
        }
        assertEquals(emptyList<Int>(), attempts)
    }

    @Test
    fun `the reconnect manager connects again after a client error`() = peerTest { peer ->
        val client = peer.client()
        launch { ReconnectManager(strategy = quickly).attach(client) }
        client.connect()
        val conn = peer.acceptRegistered()
        // A line of tags with no command, the kind IrcMessage.parse refuses in IrcMessageTest,
        // sent just before the server drops the socket; one retry at attempt 0 is expected.
        conn.send("@only-tags")
        conn.close()
        peer.acceptRegistered()
        eventually { client.state.value == IrcConnectionState.Registered }
        assertEquals(listOf(0), attempts)
    }

    @Test
    fun `exponential backoff doubles up to its cap and jitters within half either way`() {
        val plain = ExponentialBackoff(baseSeconds = 2, maxSeconds = 60, jitter = false)
        // Without jitter the delay is baseSeconds doubled once per attempt and capped at
        // maxSeconds: attempt 3 gives 2 × 8 = 16 s, attempt 5 would give 64 s and is held to 60,
        // and attempt 40 is held to 60 as well.
        assertEquals(listOf(2.seconds, 16.seconds, 60.seconds, 60.seconds), listOf(0, 3, 5, 40).map { plain.nextDelay(it) })
        val jittered = ExponentialBackoff(baseSeconds = 2, maxSeconds = 60)
        // Jitter is random, so each range is checked 50 times; at attempt 9 the doubled 1024 s is
        // first held to 60 s, and the result must stay between 30 and 89 s.
        repeat(50) {
            assertTrue(jittered.nextDelay(0) in 1.seconds..2.seconds)
            assertTrue(jittered.nextDelay(9) in 30.seconds..89.seconds)
        }
    }
}
