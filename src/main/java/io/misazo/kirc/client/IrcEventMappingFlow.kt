package io.misazo.kirc.client

import io.misazo.kirc.client.event.IrcEvent
import io.misazo.kirc.irc.IrcMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow wrapper that maps raw IRC messages to [IrcEvent] instances.
 */
internal class IrcEventMappingFlow(private val upstream: Flow<IrcMessage>) : Flow<IrcEvent> {
  /**
   * Collect mapped IRC events from [upstream].
   *
   * @param collector Downstream collector for [IrcEvent] values.
   */
  override suspend fun collect(collector: FlowCollector<IrcEvent>) {
    // Mapping runs lazily in the collecting coroutine; each collector triggers its own upstream
    // collection and maps messages separately.
    upstream.collect(IrcEventMappingCollector(collector))
  }
}
