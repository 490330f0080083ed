/*
 * Drives an IrcClient against a test peer through registration, nick collisions, outgoing
 * commands, inbound parsing, cancellation of the caller's scope, liveness checks and interceptors.
 * Each test gathers the client's flows (state, events, errors, messages) into
 * CopyOnWriteArrayLists, from coroutines started before connect. The lists can then be read while
 * the collectors append to them. eventually covers results that arrive asynchronously, while a
 * value asserted directly after a call must already hold when that call returns. Censor is the
 * interceptor module used by the last test.
 */
package io.misazo.kirc.client

import io.misazo.kirc.client.event.IrcEvent
import io.misazo.kirc.client.module.IrcInterceptorModule
import io.misazo.kirc.client.module.IrcLifecycleEvent
import io.misazo.kirc.client.module.IrcModuleContext
import io.misazo.kirc.client.session.RegistrationState
import io.misazo.kirc.irc.IrcMessage
import io.misazo.kirc.testutil.RecordingModule
import io.misazo.kirc.testutil.eventually
import io.misazo.kirc.testutil.peerTest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IrcClientTest {
    @Test
    fun `registers with PASS, NICK and USER through every connection state`() = peerTest { peer ->
        val client = peer.client(IrcClientConfig(nick = "kirc", password = "secret"))
        val states = CopyOnWriteArrayList<IrcConnectionState>()
        // The first entry is the Disconnected value the flow holds when collection starts;
        // Unconfined has the collector record each later state where it is set.
        launch(Dispatchers.Unconfined) { client.state.collect { states += it } }

        client.connect()
        val conn = peer.accept()
        assertEquals("PASS secret", conn.expect("PASS"))
        assertEquals("NICK kirc", conn.expect("NICK"))
        // PASS goes first, then NICK and USER; USER sends the nick as both username and real name.
        assertEquals("USER kirc 0 * :kirc", conn.expect("USER"))
        conn.send(":irc.test 001 kirc :Welcome")
        client.awaitRegistered()

        assertEquals(RegistrationState.Registered, client.registrationState.value)
        assertEquals("kirc", client.currentNick.value)
        val expected = listOf(
            IrcConnectionState.Disconnected,
            IrcConnectionState.Connecting,
            IrcConnectionState.Connected,
            IrcConnectionState.Registered,
        )
        assertEquals(expected, states)
    }

    @Test
    fun `a refused registration fails awaitRegistered at once and announces ConnectAttemptFailed`() = peerTest { peer ->
        val client = peer.client(IrcClientConfig(nick = "kirc", password = "wrong"), scope = this)
        val recorder = RecordingModule()
        client.registerModule(recorder)
        client.connect()
        val conn = peer.accept()
        conn.expect("USER")
        // 464 refuses the password, then the server sends ERROR and closes, so registration fails
        // instead of staying pending.
        conn.send(":irc.test 464 kirc :Password incorrect", "ERROR :Access denied: Bad password?")
        conn.close()

        val started = TimeSource.Monotonic.markNow()
        val failure = runCatching { client.awaitRegistered(10.seconds) }.exceptionOrNull()
        assertTrue(failure is IllegalStateException && failure.message == "Registration failed", "$failure")
        // Well under the 10-second timeout, which shows the failure ends the wait at once rather
        // than letting it run out.
        assertTrue(started.elapsedNow() < 3.seconds)
        eventually { IrcLifecycleEvent.ConnectAttemptFailed(reason = "Registration failed") in recorder.lifecycle }
    }

    @Test
    fun `nick in use takes the policy's next nick and past the maximum reports a ProtocolError`() = peerTest { peer ->
        val client = peer.client(IrcClientConfig(nick = "kirc", nickCollisionMaxAttempts = 1))
        val errors = CopyOnWriteArrayList<IrcClientError>()
        launch(start = CoroutineStart.UNDISPATCHED) { client.errors.collect { errors += it } }
        client.connect()
        val conn = peer.accept()
        conn.expect("USER")

        conn.send(":irc.test 433 * kirc :Nickname is already in use")
        assertEquals("NICK kirc_", conn.expect("NICK"))
        assertEquals("kirc_", client.currentNick.value)
        conn.send(":irc.test 433 * kirc_ :Nickname is already in use")
        eventually { errors.isNotEmpty() }
        assertEquals(IrcClientError.ProtocolError("Nick collision: exceeded max attempts (1)"), errors.single())
        // drain returns the lines sent since; no further NICK goes out once the limit is hit.
        assertTrue(conn.drain().none { it.startsWith("NICK") })
    }

    @Test
    fun `commands go out as lines, the own nick change is tracked, disconnect sends the QUIT reason`() = peerTest { peer ->
        val client = peer.client()
        client.connect()
        val conn = peer.acceptRegistered()
        client.awaitRegistered()

        // A key becomes a second JOIN parameter, while the PART message and the PRIVMSG and NOTICE
        // text go out as trailing parameters after a colon.
        client.join(channel = "#k", key = "pw")
        client.part(channel = "#k", message = "see you")
        client.privmsg(target = "#k", text = "hi there")
        client.notice(target = "bob", text = "psst")
        client.nick(newNick = "kirc2")
        assertEquals("JOIN #k pw", conn.expect("JOIN"))
        assertEquals("PART #k :see you", conn.expect("PART"))
        assertEquals("PRIVMSG #k :hi there", conn.expect("PRIVMSG"))
        assertEquals("NOTICE bob :psst", conn.expect("NOTICE"))
        assertEquals("NICK kirc2", conn.expect("NICK"))
        // The server echoes the change with the old nick as prefix; currentNick is checked only
        // after that echo.
        conn.send(":kirc!u@h NICK :kirc2")
        eventually { client.currentNick.value == "kirc2" }

        client.disconnect(message = "gone fishing")
        assertEquals("QUIT :gone fishing", conn.untilClosed().last())
        // Both states are checked without eventually, so they must already be reset when
        // disconnect returns.
        assertEquals(IrcConnectionState.Disconnected, client.state.value)
        assertEquals(RegistrationState.Idle, client.registrationState.value)
    }

    @Test
    fun `inbound lines become messages and typed events, PING is answered, a bad line is a ParseError`() = peerTest { peer ->
        val client = peer.client()
        val events = CopyOnWriteArrayList<IrcEvent>()
        val errors = CopyOnWriteArrayList<IrcClientError>()
        launch(start = CoroutineStart.UNDISPATCHED) { client.events.collect { events += it } }
        launch(start = CoroutineStart.UNDISPATCHED) { client.errors.collect { errors += it } }
        client.connect()
        // The 001 reply sent during registration becomes the first event, a Numeric with code 1,
        // ahead of the lines below.
        val conn = peer.acceptRegistered()
        // "@only-tags" has tags but no command, so it yields a ParseError carrying the raw line
        // instead of an event; AWAY has no typed event and comes through as Raw.
        conn.send(
            "PING :tok",
            ":bob!b@h PRIVMSG #k :hello there",
            ":bob!b@h NOTICE kirc :psst",
            ":bob!b@h JOIN :#k",
            ":bob!b@h PART #k :bye",
            "@only-tags",
            ":bob!b@h AWAY :gone",
        )
        assertEquals("PONG :tok", conn.expect("PONG"))
        // Seven events: 001, PING, PRIVMSG, NOTICE, JOIN, PART and AWAY. The PING is both answered
        // and emitted as an event.
        eventually { events.size == 7 && errors.size == 1 }

        assertEquals(1, (events[0] as IrcEvent.Numeric).code)
        assertEquals("tok", (events[1] as IrcEvent.Ping).token)
        val privmsg = events[2] as IrcEvent.Privmsg
        assertEquals(listOf("bob", "#k", "hello there"), listOf(privmsg.fromNick, privmsg.target, privmsg.text))
        assertEquals("psst", (events[3] as IrcEvent.Notice).text)
        assertEquals("#k", (events[4] as IrcEvent.Join).channel)
        assertEquals("#k", (events[5] as IrcEvent.Part).channel)
        assertEquals("AWAY", (events[6] as IrcEvent.Raw).message.command)
        assertEquals("@only-tags", (errors.single() as IrcClientError.ParseError).rawLine)
    }

    @Test
    fun `cancelling the caller's scope ends the reader without a TransportError`() = peerTest { peer ->
        val callerScope = CoroutineScope(coroutineContext + Job(parent = coroutineContext[Job]))
        val client = peer.client(scope = callerScope)
        val errors = CopyOnWriteArrayList<IrcClientError>()
        launch(start = CoroutineStart.UNDISPATCHED) { client.errors.collect { errors += it } }
        client.connect()
        peer.acceptRegistered()
        client.awaitRegistered()

        callerScope.cancel()
        eventually { client.state.value == IrcConnectionState.Disconnected }
        // Gives a late TransportError time to appear before checking that none was reported.
        delay(200)
        assertEquals(emptyList<IrcClientError>(), errors)
    }

    @Test
    fun `a silent connection gets a liveness PING and is closed when nothing answers`() = peerTest { peer ->
        val config = IrcClientConfig(nick = "kirc", livenessTimeout = 300.milliseconds, livenessPingToken = "alive")
        val client = peer.client(config)
        client.connect()
        val conn = peer.acceptRegistered()
        client.awaitRegistered()

        // The 3- and 15-second waits leave ample room beyond the 300 ms timeout.
        assertEquals("PING :alive", conn.expect("PING", timeout = 3.seconds))
        conn.untilClosed(timeout = 15.seconds)
        eventually { client.state.value == IrcConnectionState.Disconnected }
    }

    /** Drops inbound NOTICEs and outbound "secret", shouts inbound text, brackets outbound PRIVMSG text. */
    private class Censor : IrcInterceptorModule {
        override suspend fun onAttach(context: IrcModuleContext) = Unit
        override suspend fun onDetach() = Unit

        /**
         * Returning null drops the message; a null trailing stays null through the safe call.
         */
        override suspend fun onInbound(message: IrcMessage): IrcMessage? =
            if (message.command == "NOTICE") null else message.copy(trailing = message.trailing?.uppercase())

        /**
         * The secret check comes first, so a PRIVMSG whose text is "secret" is dropped rather than
         * bracketed.
         */
        override suspend fun onOutbound(message: IrcMessage): IrcMessage? = when {
            message.trailing == "secret" -> null
            message.command == "PRIVMSG" -> message.copy(trailing = "[${message.trailing}]")
            else -> message
        }
    }

    @Test
    fun `interceptors change and drop inbound and outbound messages`() = peerTest { peer ->
        val client = peer.client()
        client.registerModule(Censor())
        val messages = CopyOnWriteArrayList<IrcMessage>()
        launch(start = CoroutineStart.UNDISPATCHED) { client.messages.collect { messages += it } }
        client.connect()
        val conn = peer.acceptRegistered()

        client.privmsg(target = "#k", text = "secret")
        client.privmsg(target = "#k", text = "hi")
        // The dropped "secret" line never reaches the peer, so the first PRIVMSG it sees is the
        // bracketed hi.
        assertEquals("PRIVMSG #k :[hi]", conn.expect("PRIVMSG"))
        conn.send(":bob!b@h NOTICE kirc :hidden", ":bob!b@h PRIVMSG kirc :loud")
        eventually { messages.any { it.command == "PRIVMSG" } }
        // The messages flow carries inbound messages after the interceptors: the NOTICE is gone
        // and the PRIVMSG text is shouted.
        assertEquals(listOf("001", "PRIVMSG"), messages.map { it.command })
        assertEquals("LOUD", messages.last().trailing)
    }
}
