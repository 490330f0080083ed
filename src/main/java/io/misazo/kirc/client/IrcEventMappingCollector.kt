package io.misazo.kirc.client

import io.misazo.kirc.client.event.IrcEvent
import io.misazo.kirc.client.event.IrcEventMapper
import io.misazo.kirc.irc.IrcMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps raw IRC messages into high-level client events.
 */
internal class IrcEventMappingCollector(private val collector: FlowCollector<IrcEvent>) : FlowCollector<IrcMessage> {
  /**
   * Map [value] into an [IrcEvent] and forward it to [collector].
   *
   * @param value Incoming IRC message.
   */
  override suspend fun emit(value: IrcMessage) {
    // Every message maps to exactly one event, with nothing filtered; an exception from the mapper
    // propagates out and ends collection.
    val ev = IrcEventMapper.map(value)
    collector.emit(ev)
  }
}
