/*
 * Tests the module system. It covers the order in which modules attach, and connect refusing a
 * dependency that is missing or circular. It also covers the lifecycle, flows and sending that a
 * module gets through its IrcModuleContext, plus ISupportModule parsing and OutboundQueueModule
 * delivery and overflow on a live client. Logged and its subclasses A, B and C append their class
 * name to a shared log when attached, so the log reads as the attach order.
 */
package io.misazo.kirc.client

import io.misazo.kirc.client.isupport.ISupportModule
import io.misazo.kirc.client.module.IrcLifecycleEvent
import io.misazo.kirc.client.module.IrcModule
import io.misazo.kirc.client.module.IrcModuleContext
import io.misazo.kirc.client.module.ModuleSpec
import io.misazo.kirc.client.outbound.OutboundQueueConfig
import io.misazo.kirc.client.outbound.OutboundQueueModule
import io.misazo.kirc.client.outbound.OverflowPolicy
import io.misazo.kirc.testutil.RecordingModule
import io.misazo.kirc.testutil.eventually
import io.misazo.kirc.testutil.peerTest
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModulesTest {
    private open class Logged(private val log: MutableList<String>) : IrcModule {
        override suspend fun onAttach(context: IrcModuleContext) { log += this::class.simpleName!! }
        override suspend fun onDetach() = Unit
    }
    private class A(log: MutableList<String>) : Logged(log)
    private class B(log: MutableList<String>) : Logged(log)
    private class C(log: MutableList<String>) : Logged(log)

    @Test
    fun `modules attach by priority within requires order, and a missing dependency or a cycle is refused`() = peerTest { peer ->
        val log = mutableListOf<String>()
        val client = peer.client()
        client.registerModule(A(log), ModuleSpec(priority = 0))
        client.registerModule(B(log), ModuleSpec(priority = 10, requires = setOf(A::class)))
        client.registerModule(C(log), ModuleSpec(priority = 5))
        client.connect()
        /**
         * Trace: C (priority 5) attaches before A (0), so higher priority comes first, yet B (10)
         * waits until A, which it requires, is attached. The log is already filled when connect
         * returns, before any server reply.
         */
        assertEquals(listOf("C", "A", "B"), log)

        val missing = peer.client().apply { registerModule(B(log), ModuleSpec(requires = setOf(A::class))) }
        /**
         * B requires A, which is not registered, so connect throws IllegalArgumentException and
         * the state stays Disconnected.
         */
        assertTrue(runCatching { missing.connect() }.exceptionOrNull() is IllegalArgumentException)
        assertEquals(IrcConnectionState.Disconnected, missing.state.value)
        val cycle = peer.client().apply {
            registerModule(A(log), ModuleSpec(requires = setOf(B::class)))
            registerModule(B(log), ModuleSpec(requires = setOf(A::class)))
        }
        /**
         * A and B require each other, and connect refuses this the same way.
         */
        assertTrue(runCatching { cycle.connect() }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun `a module sees the lifecycle and flows, sends and reconnects through its context, and works after the next connect`() =
        peerTest { peer ->
            val client = peer.client()
            val module = RecordingModule()
            client.registerModule(module)
            client.connect()
            val first = peer.acceptRegistered()
            eventually { IrcLifecycleEvent.Registered in module.lifecycle }
            // Connected, then Registered, with nothing before or in between.
            assertEquals(listOf(IrcLifecycleEvent.Connected, IrcLifecycleEvent.Registered), module.lifecycle.toList())

            val seen = mutableListOf<String>()
            // UNDISPATCHED subscribes the collector in the module's scope before the PRIVMSG below
            // is sent.
            module.context.scope.launch(start = CoroutineStart.UNDISPATCHED) {
                module.context.messages.collect { seen += it.command }
            }
            first.send(":bob!b@h PRIVMSG kirc :hi")
            eventually { "PRIVMSG" in seen }
            module.context.sendRaw("PRIVMSG bob :through the pipeline")
            assertEquals("PRIVMSG bob :through the pipeline", first.expect("PRIVMSG"))
            module.context.control.writeRawNow("PRIVMSG bob :straight out")
            // Both sendRaw and control.writeRawNow reach the peer unchanged here.
            assertEquals("PRIVMSG bob :straight out", first.expect("PRIVMSG"))

            module.context.control.reconnect()
            first.untilClosed()
            val second = peer.acceptRegistered()
            // The reconnect detaches the module from the first connection and attaches it again
            // for the second.
            assertEquals(listOf(2, 1), listOf(module.attaches, module.detaches))
            eventually { module.lifecycle.count { it == IrcLifecycleEvent.Registered } == 2 }

            client.disconnect()
            second.untilClosed()
            // The disconnect is the second detach; the next connect attaches the module again, so
            // it sees a third Registered.
            assertEquals(2, module.detaches)
            client.connect()
            peer.acceptRegistered()
            eventually { module.lifecycle.count { it == IrcLifecycleEvent.Registered } == 3 }
        }

    @Test
    fun `ISUPPORT lines are merged into typed values and cleared on disconnect`() = peerTest { peer ->
        val client = peer.client()
        val isupport = ISupportModule()
        client.registerModule(isupport)
        client.connect()
        val conn = peer.acceptRegistered()
        // PREFIX=(ov)@+ pairs o with @. The CHANMODES groups are list modes, modes that always
        // take a parameter, modes that take one only when set, and modes that never take one, so k
        // and imnt land as asserted below.
        conn.send(
            ":irc.test 005 kirc CHANTYPES=# PREFIX=(ov)@+ CHANMODES=b,k,l,imnt EXCEPTS :are supported",
            ":irc.test 005 kirc NICKLEN=9 casemapping=ascii :are supported",
        )
        // NICKLEN is on the second 005 line, so waiting on it means both lines have been merged.
        eventually { isupport.state.value.nickLen != null }
        val state = isupport.state.value
        assertEquals("#", state.chanTypes)
        assertEquals('o', state.prefix?.modeForPrefix('@'))
        assertEquals(setOf('k'), state.chanModes?.alwaysParamModes)
        assertEquals(setOf('i', 'm', 'n', 't'), state.chanModes?.neverParamModes)
        assertEquals(9, state.nickLen)
        assertEquals("ascii", state.caseMapping)
        // EXCEPTS is found under a lowercase key too, and a token without "=" is present but has
        // no value.
        assertTrue(state.has("EXCEPTS") && state.value("excepts") == null)

        client.disconnect()
        // Checked right after disconnect returns, so the state is cleared by then.
        assertTrue(isupport.state.value.entries().isEmpty())
    }

    @Test
    fun `the outbound queue delivers in order through the client, again after reconnecting`() = peerTest { peer ->
        val client = peer.client()
        val queue = OutboundQueueModule()
        client.registerModule(queue)
        repeat(2) { round ->
            client.connect()
            val conn = peer.acceptRegistered()
            // enqueue returns true when the queue accepts the line.
            assertTrue(queue.enqueue("PRIVMSG #k :one $round") && queue.enqueue("PRIVMSG #k :two $round"))
            assertEquals("PRIVMSG #k :one $round", conn.expect("PRIVMSG"))
            assertEquals("PRIVMSG #k :two $round", conn.expect("PRIVMSG"))
            client.disconnect()
        }

        // A line enqueued while a lost connection is down goes out after the next registration.
        client.connect()
        // The peer closes right after registration, so the client loses the connection without
        // disconnect being called.
        peer.acceptRegistered().close()
        eventually { client.state.value == IrcConnectionState.Disconnected }
        // Lets the client settle after the loss before enqueuing.
        delay(200)
        assertTrue(queue.enqueue("PRIVMSG #k :while down"))
        client.connect()
        assertEquals("PRIVMSG #k :while down", peer.acceptRegistered().expect("PRIVMSG"))
    }

    @Test
    fun `a full outbound queue drops with DROP and throws with FAIL`() = runBlocking {
        // No client is attached, so nothing drains the queue, and capacity 1 is full after the
        // first line: DROP then returns false and FAIL throws IllegalStateException.
        val drop = OutboundQueueModule(OutboundQueueConfig(capacity = 1, overflowPolicy = OverflowPolicy.DROP))
        assertTrue(drop.enqueue("PRIVMSG #k :1"))
        assertFalse(drop.enqueue("PRIVMSG #k :2"))
        val fail = OutboundQueueModule(OutboundQueueConfig(capacity = 1, overflowPolicy = OverflowPolicy.FAIL))
        fail.enqueue("PRIVMSG #k :1")
        assertTrue(runCatching { fail.enqueue("PRIVMSG #k :2") }.exceptionOrNull() is IllegalStateException)
    }
}
