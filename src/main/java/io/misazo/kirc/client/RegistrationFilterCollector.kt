package io.misazo.kirc.client

import io.misazo.kirc.client.session.RegistrationState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits only terminal registration states to the provided [collector].
 */
internal class RegistrationFilterCollector(
  private val collector: FlowCollector<RegistrationState>,
) : FlowCollector<RegistrationState> {
  /**
   * Forward [value] to [collector] when it is a terminal registration state.
   *
   * @param value Emitted registration state.
   */
  override suspend fun emit(value: RegistrationState) {
    // Intermediate states are dropped, so downstream sees only Registered or Failed; each repeat
    // of either is forwarded again.
    if (value == RegistrationState.Registered || value == RegistrationState.Failed) {
      collector.emit(value)
    }
  }
}
