/*
 * Wraps a deferred value that callers suspend on; the timed overload throws
 * TimeoutCancellationException when the duration elapses before completion.
 */
package io.misazo.kirc.client.request

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration

class RequestHandle<T : Any> internal constructor(
    internal val deferred: CompletableDeferred<T>
) {
    suspend fun await(): T = deferred.await()
    suspend fun await(timeout: Duration): T = withTimeout(timeout) { deferred.await() }
}
