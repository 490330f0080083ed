/*
 * Reconnects the client after each emitted error, following a strategy-chosen delay.
 */
package io.misazo.kirc.client.reconnect

import io.misazo.kirc.client.IrcClient
import kotlinx.coroutines.delay

/**
 * Optional helper to exercise reconnect strategies.
 */
public class ReconnectManager(
    private val strategy: ReconnectStrategy
) {
    public suspend fun attach(client: IrcClient) {
        var attempt = 0
        client.errors.collect {
            // Attempt never resets, so errors get indices 0, 1, 2 and onward.
            delay(strategy.nextDelay(attempt++))
            client.connect()
        }
    }
}
