/*
 * Suspending contract for connecting, sending lines, receiving them as a Flow, and closing.
 */
package io.misazo.kirc.transport

import kotlinx.coroutines.flow.Flow

interface IrcTransport {
    suspend fun connect()
    suspend fun sendLine(line: String)
    val incomingLines: Flow<String>
    suspend fun close()
}
