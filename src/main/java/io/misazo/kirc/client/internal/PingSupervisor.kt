package io.misazo.kirc.client.internal

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Monitors client activity to detect a stalled or unresponsive connection.
 *
 * When no activity is reported for [timeout] (120 seconds by default),
 * it sends a `PING` command to elicit a response. If no activity is reported
 * within 10 seconds after the PING, the connection is considered
 * dead and [onTimeout] is invoked.
 *
 * Calling [markActivity] resets the timeout.
 *
 * @param scope coroutine scope used to launch the internal monitoring loop.
 * @param timeout interval of inactivity that triggers the PING.
 * @param sendPing callback to send a `PING` command to the server.
 * @param onTimeout callback invoked when the connection is declared dead.
 */
class PingSupervisor(
    scope: CoroutineScope,
    private val timeout: Duration = 120.seconds,
    private val sendPing: suspend () -> Unit,
    private val onTimeout: suspend () -> Unit,
) {
    private val timeSource = TimeSource.Monotonic
    /**
     * The mark is taken at construction, so the first silence is measured from creation.
     */
    private var lastActivity = timeSource.markNow()

    private val job: Job = scope.launch {
        while (isActive) {
            // The loop wakes on a fixed period rather than counting from the last activity.
            // Silence can therefore last almost twice the timeout before a PING. With 120s,
            // activity 1s after a wake gives 119s at the next check, so there is no PING until the
            // check at 239s.
            delay(timeout)

            if (lastActivity.elapsedNow() > timeout) {
                // Long silence detected → send PING and wait for response.
                sendPing()
                delay(10.seconds)

                // Any activity after the PING passes this check, not only a PONG. The reply must
                // land within the 10s window. The loop keeps running after onTimeout; only stop()
                // or scope cancellation ends it.
                if (lastActivity.elapsedNow() > timeout) {
                    // Still no response after PING → connection is dead.
                    onTimeout()
                }
            }
        }
    }

    /** Cancels the monitoring loop and stops all PING activity. */
    fun stop() {
        job.cancel()
    }

    /** Resets the inactivity timeout upon detecting network activity. */
    fun markActivity() {
        lastActivity = timeSource.markNow()
    }
}
