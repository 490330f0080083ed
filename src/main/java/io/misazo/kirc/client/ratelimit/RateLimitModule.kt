/*
 * Throttles outgoing IRC lines by suspending the sender until token buckets allow them, and never
 * changes or drops a line. onOutbound renders each message and hands it to interceptOutbound,
 * which classifies it by its uppercased first word. Exempt and HIGH commands pass at once, while
 * NORMAL and BULK commands spend their cost from a shared lane bucket. When per-target limiting is
 * on, PRIVMSG and NOTICE also spend from a bucket for their target. Buckets only report waits, and
 * delayForBucket sleeps through the Sleeper and retries.
 */
package io.misazo.kirc.client.ratelimit

import io.misazo.kirc.client.module.IrcInterceptorModule
import io.misazo.kirc.client.module.IrcModuleContext
import io.misazo.kirc.irc.IrcMessage
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Outbound token-bucket–based client-side rate limiting.
 *
 * Applies delays only; does not reorder.
 * Uses per-command costs and optional per-target buckets.
 */
public class RateLimitModule(
    private val config: RateLimitConfig = RateLimitConfig(),
    private val clock: Clock = SystemClock,
    private val sleeper: Sleeper = DelaySleeper,
) : IrcInterceptorModule {
    private var context: IrcModuleContext? = null
    private var job: Job? = null

    /**
     * Lane buckets start full, so with normalBurst 5 and cost 1 the first five NORMAL lines go out
     * without delay; they keep their level across detach and attach.
     */
    private val normalBucket =
        TokenBucket(
            capacity = config.normalBurst.toDouble(),
            tokensPerSecond = config.normalPerSecond.toDouble(),
            clock = clock,
        )
    private val bulkBucket =
        TokenBucket(
            capacity = config.bulkBurst.toDouble(),
            tokensPerSecond = config.bulkPerSecond.toDouble(),
            clock = clock,
        )
    /**
     * Keyed by the raw target token, so "#Chan" and "#chan" get separate buckets; entries are
     * created on first use and live until onDetach.
     */
    private val perTargetBuckets = ConcurrentHashMap<String, TokenBucket>()

    init {
        // Refill is capped at capacity, so a cost above its lane's or target's burst could never
        // be met and delayForBucket would wait forever. Any command without a cost of its own is
        // NORMAL and pays defaultCost.
        val maxNormalCost =
            config.commandCosts
                .filterKeys { it !in config.bulkCommands && it !in config.highCommands }
                .values
                .plus(config.defaultCost)
                .max()
        val maxBulkCost = config.bulkCommands.maxOfOrNull { costOf(it) } ?: config.defaultCost

        require(config.normalBurst >= maxNormalCost) {
            "normalBurst (${config.normalBurst}) must be >= max NORMAL cost ($maxNormalCost)"
        }
        require(config.bulkBurst >= maxBulkCost) {
            "bulkBurst (${config.bulkBurst}) must be >= max BULK cost ($maxBulkCost)"
        }
        if (config.perTargetEnabled) {
            // These are the only two commands that extractTargetKey maps to a per-target bucket.
            val maxTargetCost = maxOf(costOf("PRIVMSG"), costOf("NOTICE"))
            require(config.perTargetBurst >= maxTargetCost) {
                "perTargetBurst (${config.perTargetBurst}) must be >= max PRIVMSG/NOTICE cost ($maxTargetCost)"
            }
        }
    }

    override suspend fun onAttach(context: IrcModuleContext) {
        this.context = context
        job =
            context.scope.launch(start = CoroutineStart.UNDISPATCHED) {
                // no-op
            }
    }

    override suspend fun onDetach() {
        job?.cancel()
        // Per-target buckets are dropped, so after reattaching every target starts with a full
        // burst.
        perTargetBuckets.clear()
    }

    /**
     * Delays each outbound message through [interceptOutbound] and sends it unchanged.
     */
    override suspend fun onOutbound(message: IrcMessage): IrcMessage? {
        // The rendered text is used only to classify the message; the returned line is ignored.
        interceptOutbound(message.render())
        return message
    }

    public suspend fun interceptOutbound(line: String): String {
        // For "PRIVMSG #a :hi", parts[0] is "PRIVMSG" and parts[1] is "#a".
        val parts = line.trim().split(' ')
        if (parts.isEmpty()) return line

        val cmd = parts[0].uppercase()
        // Exemption is checked before the lane, so an exempt command is never delayed even if it
        // is also listed as BULK.
        if (cmd in config.exemptCommands) return line

        val lane = laneOf(cmd)
        if (lane == RateLimitLane.HIGH) return line

        val cost = costOf(cmd)

        // Global lane bucket
        when (lane) {
            // The lane wait comes first and the target wait after it, so lane tokens are already
            // spent while the message waits on its target.
            RateLimitLane.NORMAL -> delayForBucket(normalBucket, cost.toDouble())
            RateLimitLane.BULK -> delayForBucket(bulkBucket, cost.toDouble())
            RateLimitLane.HIGH -> Unit
        }

        // Optional per-target bucket (only for PRIVMSG/NOTICE)
        if (config.perTargetEnabled) {
            val key = extractTargetKey(cmd, parts)
            if (key != null) {
                // computeIfAbsent makes concurrent senders to the same new target share one
                // bucket.
                val bucket = perTargetBuckets.computeIfAbsent(key) {
                    TokenBucket(
                        capacity = config.perTargetBurst.toDouble(),
                        tokensPerSecond = config.perTargetPerSecond.toDouble(),
                        clock = clock,
                    )
                }
                delayForBucket(bucket, cost.toDouble())
            }
        }

        return line
    }

    private fun laneOf(cmd: String): RateLimitLane {
        return when {
            // A command listed as both HIGH and BULK is treated as HIGH.
            cmd in config.highCommands -> RateLimitLane.HIGH
            cmd in config.bulkCommands -> RateLimitLane.BULK
            else -> RateLimitLane.NORMAL
        }
    }

    private fun costOf(cmd: String): Int =
        config.commandCosts[cmd] ?: config.defaultCost

    private fun extractTargetKey(
        cmd: String,
        parts: List<String>,
    ): String? {
        if (cmd != "PRIVMSG" && cmd != "NOTICE") return null
        if (parts.size < 2) return null
        // The target is taken as written, so "#a,#b" forms a single key.
        return parts[1]
    }

    private suspend fun delayForBucket(bucket: TokenBucket, amount: Double) {
        while (true) {
            // The loop asks again after each sleep because refill is recomputed and another sender
            // may have taken the tokens first.
            val d = bucket.consumeOrDelay(amount)
            if (d == kotlin.time.Duration.ZERO) return
            sleeper.sleep(d)
        }
    }
}
