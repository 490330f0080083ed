package io.misazo.kirc.client

import io.misazo.kirc.client.internal.PingSupervisor
import io.misazo.kirc.client.module.IrcLifecycleEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Watches lifecycle events and stops the ping supervisor when the connection drops.
 */
internal class PingStopCollector(private val client: IrcClient) : FlowCollector<IrcLifecycleEvent> {
  /**
   * Handle [value], stopping the active [PingSupervisor] on disconnect.
   *
   * @param value Lifecycle event emitted by the client.
   */
  override suspend fun emit(value: IrcLifecycleEvent) {
    // Other lifecycle events are ignored; only a disconnect stops pinging.
    if (value is IrcLifecycleEvent.Disconnected) {
      client.pingSupervisor?.stop()
      // Clearing the reference means a repeated Disconnected finds null, so the safe call skips
      // stop.
      client.pingSupervisor = null
    }
  }
}
