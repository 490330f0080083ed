/*
 * Keeps channel-to-nick membership sets up to date from the module context's event stream. Joins
 * add a nick, parts remove it, and numeric 353 replies add each listed name. onAttach starts the
 * collecting coroutine, onDetach cancels it and clears the map, and users reads a copy of one
 * channel's set.
 */
package io.misazo.kirc.client.state

import io.misazo.kirc.client.event.IrcEvent
import io.misazo.kirc.client.module.IrcModule
import io.misazo.kirc.client.module.IrcModuleContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChannelTrackerModule : IrcModule {
    private var job: Job? = null
    private val channels: MutableMap<String, MutableSet<String>> = mutableMapOf()

    override suspend fun onAttach(context: IrcModuleContext) {
        // UNDISPATCHED runs the collector at once in the caller, so it starts before onAttach
        // returns.
        job = context.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            context.events.collect { event ->
                when (event) {
                    is IrcEvent.Join -> {
                        // Events without a nick are skipped and change no channel.
                        val nick = event.nick ?: return@collect
                        channels.getOrPut(event.channel) { mutableSetOf() }.add(nick)
                    }

                    is IrcEvent.Part -> {
                        val nick = event.nick ?: return@collect
                        // A part from an untracked channel does nothing, and emptied sets stay in
                        // the map.
                        channels[event.channel]?.remove(nick)
                    }

                    is IrcEvent.Numeric -> {
                        // 353 is the NAMES reply; nicks carry membership prefixes that are stripped here
                        if (event.code == 353) {
                            // The channel is the third parameter; a reply without it is ignored.
                            val channel = event.message.params.getOrNull(2) ?: return@collect
                            // A trailing or doubled space leaves empty entries, which are no nicks.
                            val names = event.message.trailing?.split(' ')?.filter { it.isNotEmpty() } ?: emptyList()
                            val set = channels.getOrPut(channel) { mutableSetOf() }
                            // Each leading prefix character is removed, so "@+carol" becomes
                            // "carol".
                            set.addAll(names.map { it.trimStart('~', '&', '@', '%', '+') })
                        }
                    }

                    else -> {}
                }
            }
        }
    }

    override suspend fun onDetach() {
        job?.cancel()
        channels.clear()
    }

    /**
     * Returns a copy, so later updates do not show through; an unknown channel gives an empty set.
     */
    fun users(channel: String): Set<String> = channels[channel]?.toSet().orEmpty()
}
