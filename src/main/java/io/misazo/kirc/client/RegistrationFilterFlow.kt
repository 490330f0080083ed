package io.misazo.kirc.client

import io.misazo.kirc.client.session.RegistrationState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow wrapper that filters registration state updates.
 */
internal class RegistrationFilterFlow(
  private val upstream: Flow<RegistrationState>,
) : Flow<RegistrationState> {
  /**
   * Collect [upstream] emissions and forward terminal states to [collector].
   *
   * @param collector Downstream registration state collector.
   */
  override suspend fun collect(collector: FlowCollector<RegistrationState>) {
    // Each collect wraps the downstream collector anew and collects upstream again, so no filter
    // state is shared between collectors.
    upstream.collect(RegistrationFilterCollector(collector))
  }
}
