package io.misazo.kirc.client

import io.misazo.kirc.client.module.IrcLifecycleEvent
import io.misazo.kirc.client.session.RegistrationState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits lifecycle registration events when registration completes.
 */
internal class RegistrationWatcherCollector(private val client: IrcClient) : FlowCollector<RegistrationState> {
  /**
   * Emit a registered lifecycle event when [value] is [RegistrationState.Registered].
   *
   * @param value Registration state emitted by the client.
   */
  override suspend fun emit(value: RegistrationState) {
    // Only Registered produces an event; Failed and other states are ignored, and each repeated
    // Registered emits another event.
    if (value == RegistrationState.Registered) {
      client._lifecycle.emit(IrcLifecycleEvent.Registered)
    }
  }
}
