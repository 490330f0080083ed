/*
 * Tests RateLimitModule's lanes, costs and per-target buckets, plus RateLimiter and RequestManager
 * on their own. FakeTime serves as both the module's clock and its sleeper. Every wait is
 * therefore recorded in slept and moves the clock forward by the same amount, without taking real
 * time. Most tests call interceptOutbound directly with a list of lines; one runs the module
 * inside a live client, and the RateLimiter test uses real time.
 */
package io.misazo.kirc.client

import io.misazo.kirc.client.internal.RateLimiter
import io.misazo.kirc.client.internal.RequestManager
import io.misazo.kirc.client.ratelimit.Clock
import io.misazo.kirc.client.ratelimit.RateLimitConfig
import io.misazo.kirc.client.ratelimit.RateLimitModule
import io.misazo.kirc.client.ratelimit.Sleeper
import io.misazo.kirc.irc.IrcMessage
import io.misazo.kirc.testutil.peerTest
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RateLimitTest {
    /** A clock that only moves when the sleeper sleeps, and the sleeps it was asked for. */
    private class FakeTime : Clock, Sleeper {
        var now = 0L
        val slept = mutableListOf<Duration>()
        override fun nowMillis() = now
        override suspend fun sleep(duration: Duration) {
            slept += duration
            now += duration.inWholeMilliseconds
        }
    }

    private fun limiter(time: FakeTime, config: RateLimitConfig = RateLimitConfig()) =
        RateLimitModule(config = config, clock = time, sleeper = time)

    @Test
    fun `a client with the default rate limit spaces PRIVMSGs to one target and lets JOIN and registration through`() =
        peerTest { peer ->
            val time = FakeTime()
            val client = peer.client()
            client.registerModule(limiter(time))
            client.connect()
            val conn = peer.acceptRegistered()
            client.awaitRegistered()
            // The registration lines went out without any sleep.
            assertEquals(emptyList<Duration>(), time.slept)

            repeat(6) { client.privmsg(target = "#k", text = "line $it") }
            client.join(channel = "#k")
            // The first PRIVMSG spends the target's burst of 2, and each of the other five waits
            // for 2 tokens at 1 per second, so 2 seconds each. The JOIN adds no sleep.
            repeat(6) { assertEquals("PRIVMSG #k :line $it", conn.expect("PRIVMSG")) }
            assertEquals("JOIN #k", conn.expect("JOIN"))
            // Per-target bucket: burst 2 at 1 token/s, PRIVMSG costs 2; JOIN has its own bulk lane.
            assertEquals(List(5) { 2.seconds }, time.slept)
        }

    @Test
    fun `lanes, costs and exemptions decide the wait`() = runBlocking {
        val time = FakeTime()
        val config = RateLimitConfig(perTargetEnabled = false, highCommands = setOf("PONG", "CAP", "AUTHENTICATE", "WHO"))
        val module = limiter(time, config)
        // The two PRIVMSGs at cost 2 use up the NORMAL lane's 4. PONG and WHO go to the high lane,
        // and since nothing slept, NICK and NAMES took nothing from NORMAL either.
        listOf("PRIVMSG #a :1", "PRIVMSG #a :2", "PONG :t", "NICK n", "WHO #a", "NAMES #a").forEach { module.interceptOutbound(it) }
        assertEquals(emptyList<Duration>(), time.slept)
        // The NORMAL lane (burst 4 at 2/s) is empty now: NOTICE and TOPIC cost 1, PRIVMSG 2.
        listOf("NOTICE #a :3", "TOPIC #a", "PRIVMSG #a :4").forEach { module.interceptOutbound(it) }
        // At 2 tokens per second, one token takes 500 ms: NOTICE and TOPIC wait 500 ms each, and
        // PRIVMSG waits 1 second for its 2.
        assertEquals(listOf(500.milliseconds, 500.milliseconds, 1.seconds), time.slept)
    }

    @Test
    fun `each target has its own bucket and a message pays the lane and the target wait`() = runBlocking {
        val time = FakeTime()
        val module = limiter(time)
        listOf("PRIVMSG #a :1", "PRIVMSG #b :1").forEach { module.interceptOutbound(it) }
        assertEquals(emptyList<Duration>(), time.slept)
        module.interceptOutbound("PRIVMSG #a :2")
        // The third PRIVMSG to #a first waits 1 second for 2 NORMAL-lane tokens. In that second
        // the #a bucket refills 1 of its 2 tokens, so the target wait is another 1 second. The
        // bucket for #b plays no part.
        assertEquals(listOf(1.seconds, 1.seconds), time.slept)
    }

    @Test
    fun `a cost above its lane's or target's burst is refused at construction`() {
        // normalBurst 1 and perTargetBurst 1 are below PRIVMSG's cost of 2, and a defaultCost of 5
        // is above the NORMAL lane's default burst of 4.
        for (config in listOf(RateLimitConfig(normalBurst = 1), RateLimitConfig(defaultCost = 5), RateLimitConfig(perTargetBurst = 1))) {
            val failure = runCatching { RateLimitModule(config) }.exceptionOrNull()
            assertTrue(failure is IllegalArgumentException, "$config: $failure")
        }
    }

    @Test
    fun `RateLimiter lets a burst through and then waits for the refill`() = runBlocking {
        // With a burst of 2 and one token per 300 ms, two acquires pass at once and the third
        // waits for a refill.
        val limiter = RateLimiter(refillInterval = 300.milliseconds, burst = 2)
        val started = TimeSource.Monotonic.markNow()
        repeat(2) { limiter.acquire() }
        assertTrue(started.elapsedNow() < 200.milliseconds)
        limiter.acquire()
        assertTrue(started.elapsedNow() >= 300.milliseconds)
    }

    @Test
    fun `RequestManager completes and drops a request on its matching message only`() {
        val manager = RequestManager()
        val result = CompletableDeferred<String>()
        var calls = 0
        // The predicate both matches and completes the result; returning true marks the request
        // done, which removes it.
        manager.register(RequestManager.PendingRequest({ msg -> calls++; (msg.command == "366").also { if (it) result.complete(msg.params[1]) } }, result))
        manager.onMessage(IrcMessage.parse(":irc.test 353 kirc = #k :a"))
        assertFalse(result.isCompleted)
        manager.onMessage(IrcMessage.parse(":irc.test 366 kirc #k :End"))
        manager.onMessage(IrcMessage.parse(":irc.test 366 kirc #k :End"))
        assertEquals("#k", runBlocking { result.await() })
        // Only the 353 and the first 366 reached the predicate; the second 366 found no pending
        // request.
        assertEquals(2, calls)
    }
}
