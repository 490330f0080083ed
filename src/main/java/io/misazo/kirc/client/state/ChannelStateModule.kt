package io.misazo.kirc.client.state

import io.misazo.kirc.client.event.IrcEvent
import io.misazo.kirc.client.isupport.ISupport
import io.misazo.kirc.client.isupport.ISupportModule
import io.misazo.kirc.client.module.IrcModule
import io.misazo.kirc.client.module.IrcModuleContext
import io.misazo.kirc.irc.IrcMessage

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Tracks the state of all IRC channels the client is currently in.
 *
 * Observes membership events, numeric replies, and channel command messages
 * to maintain an up-to-date map of channel name → [ChannelState]. Each
 * [ChannelState] contains the members (with their modes), the
 * channel topic, and any channel modes (like `+k`, `+l`).
 *
 * @param isupportModule  Optional reference to [ISupportModule] for reading
 *                        the server's PREFIX and CHANMODES ISUPPORT tokens.
 */
class ChannelStateModule(
    private val isupportModule: ISupportModule? = null,
) : IrcModule {

    private val channels = mutableMapOf<String, MutableChannelState>()

    private val _state = MutableStateFlow<Map<String, ChannelState>>(emptyMap())
    val state: StateFlow<Map<String, ChannelState>> = _state

    private var job: Job? = null

    override suspend fun onAttach(context: IrcModuleContext) {
        // Both levels start undispatched, so each collector runs on the caller's thread until it
        // reaches collect. The subscriptions are therefore in place before onAttach returns, and a
        // hot flow emitting right after attach still reaches them.
        job = context.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            launch(start = CoroutineStart.UNDISPATCHED) {
                context.events.collect { event ->
                    when (event) {
                        is IrcEvent.Join -> onJoin(event.channel, event.nick)
                        is IrcEvent.Part -> onPart(event.channel, event.nick)
                        is IrcEvent.Numeric -> handleNumeric(event.message)
                        else -> {}
                    }
                }
            }
            launch(start = CoroutineStart.UNDISPATCHED) {
                context.messages.collect { msg ->
                    when (msg.command) {
                        "QUIT" -> onQuit(msg)
                        "NICK" -> onNickChange(msg)
                        "MODE" -> onMode(msg)
                        "TOPIC" -> onTopicCommand(msg)
                        "KICK" -> onKick(msg)
                    }
                }
            }
        }
    }

    override suspend fun onDetach() {
        // Cancelling the parent job also cancels both child collectors.
        job?.cancel()
        channels.clear()
        _state.value = emptyMap()
    }

    // ──────────────────────────────────────────────
    //  Membership events
    // ──────────────────────────────────────────────

    /**
     * Processes a JOIN event — adds the user to the channel's member map.
     * Creates the [ChannelState] entry if the channel is new (e.g. when
     * our own nick joins).
     */
    private fun onJoin(channel: String, nick: String?) {
        nick ?: return
        val ch = channels.getOrPut(channel) { MutableChannelState(channel) }
        // A repeated JOIN for a nick already present replaces its mode set with an empty one.
        ch.members[nick] = mutableSetOf()
        publish()
    }

    /**
     * Processes a PART event — removes the user from the channel's member map.
     * The [ChannelState] entry remains, even if empty.
     */
    private fun onPart(channel: String, nick: String?) {
        nick ?: return
        // The channel entry is kept even when the member map becomes empty.
        channels[channel]?.members?.remove(nick)
        publish()
    }

    /**
     * Processes a QUIT event — removes the user from every channel they
     * belonged to. Since QUIT has no channel parameter, we scan all channels.
     */
    private fun onQuit(msg: IrcMessage) {
        val nick = msg.nickFromPrefix ?: return
        channels.values.forEach { it.members.remove(nick) }
        publish()
    }

    /**
     * Processes a NICK event — renames the user in every channel they belong to.
     * The member's mode set is transferred to the new nick.
     */
    private fun onNickChange(msg: IrcMessage) {
        val oldNick = msg.nickFromPrefix ?: return
        val newNick = msg.params.getOrNull(0) ?: msg.trailing ?: return
        channels.values.forEach { ch ->
            val modes = ch.members.remove(oldNick)
            if (modes != null) {
                // If newNick is already a member, its mode set is replaced by the one from
                // oldNick.
                ch.members[newNick] = modes
            }
        }
        publish()
    }

    /**
     * Processes a MODE command directed at a channel.
     *
     * Supports the full range of mode characters from ISUPPORT CHANMODES,
     * applying them to the correct target:
     *
     * - **PREFIX modes** (e.g. +o, +v) → applied to a member's mode set
     * - **k** → sets/clears the channel key
     * - **l** → sets/clears the channel limit
     * - **other modes** → set/cleared as channel mode flags
     *
     * Parameters are consumed from [IrcMessage.params] and [IrcMessage.trailing]
     * as the mode string is processed.
     */
    private fun onMode(msg: IrcMessage) {
        val target = msg.params.getOrNull(0) ?: return
        val modeString = msg.params.getOrNull(1) ?: msg.trailing ?: return
        // MODE lines whose target is not a tracked channel, such as user modes on a nick, are
        // ignored.
        val ch = channels[target] ?: return

        val prefixInfo = isupportModule?.state?.value?.prefix
        // Without PREFIX, only 'o' and 'v' are treated as member modes.
        val userModes = prefixInfo?.modes?.toSet() ?: setOf('o', 'v')
        val chanmodes = isupportModule?.state?.value?.chanModes

        var adding = true
        // Mode arguments start at params[2], because params[0] is the target and params[1] is the
        // mode string.
        var paramIndex = 2

        fun nextParam(): String? {
            // Arguments missing from params are taken from trailing words instead. For "MODE #c
            // +ov" with trailing "alice bob", the first call returns "alice" (word 0) and the
            // second returns "bob" (word 1).
            val p = msg.params.getOrNull(paramIndex)
                ?: msg.trailing?.split(' ')?.getOrNull(paramIndex - 2)
            paramIndex++
            return p
        }

        // PREFIX modes are checked before general CHANMODES.
        for (c in modeString) {
            when {
                c == '+' -> adding = true
                c == '-' -> adding = false
                c in userModes -> {
                    // break leaves the whole for loop, so later mode characters are dropped, but
                    // publish still runs.
                    val nick = nextParam() ?: break
                    // A member mode for a nick that isn't listed adds that nick to the members.
                    val modes = ch.members.getOrPut(nick) { mutableSetOf() }
                    if (adding) modes.add(c) else modes.remove(c)
                }
                else -> {
                    // General channel mode — consume params based on CHANMODES type.
                    val takesParam = takesParam(chanmodes, adding, c)
                    // The argument is consumed even for modes other than k and l, such as list
                    // modes, so later mode characters read the right argument. Its value is only
                    // used for k and l.
                    val param = if (takesParam) nextParam() else null

                    when (c) {
                        'k' -> {
                            if (adding) { ch.key = param; ch.channelModes.add('k') }
                            else { ch.key = null; ch.channelModes.remove('k') }
                        }
                        'l' -> {
                            if (adding) {
                                // A non-numeric limit leaves limit null while 'l' is still marked
                                // active.
                                ch.limit = param?.toIntOrNull()
                                ch.channelModes.add('l')
                            } else {
                                ch.limit = null
                                ch.channelModes.remove('l')
                            }
                        }
                        else -> {
                            if (adding) ch.channelModes.add(c)
                            else ch.channelModes.remove(c)
                        }
                    }
                }
            }
        }

        publish()
    }

    /**
     * Dispatches numeric replies that carry channel information:
     * - 353 RPL_NAMREPLY → full member list
     * - 366 RPL_ENDOFNAMES → triggers a state publish
     * - 332 RPL_TOPIC → channel topic
     */
    private fun handleNumeric(msg: IrcMessage) {
        when (msg.numericCode) {
            353 -> handleNames(msg)   // RPL_NAMREPLY
            // 353 replies don't publish; members from several 353 lines are merged and emitted
            // once here.
            366 -> publish()          // RPL_ENDOFNAMES
            332 -> handleTopic(msg)   // RPL_TOPIC
        }
    }

    /**
     * Processes a TOPIC command (someone changed the channel topic).
     */
    private fun onTopicCommand(msg: IrcMessage) {
        val channel = msg.params.getOrNull(0) ?: return
        // A TOPIC without trailing text clears the topic to null.
        val topic = msg.trailing
        // Unlike MODE and KICK, TOPIC creates an entry for an untracked channel.
        val ch = channels.getOrPut(channel) { MutableChannelState(channel) }
        ch.topic = topic
        publish()
    }

    /**
     * Processes a KICK event — removes the kicked user from the channel.
     */
    private fun onKick(msg: IrcMessage) {
        val channel = msg.params.getOrNull(0) ?: return
        val nick = msg.params.getOrNull(1) ?: return
        channels[channel]?.members?.remove(nick)
        publish()
    }

    // ──────────────────────────────────────────────
    //  Internal helpers
    // ──────────────────────────────────────────────

    /**
     * Parses a space-delimited NAMES list from RPL_NAMREPLY.
     * Each entry may be prefixed with one or more mode characters (e.g. "@alice").
     * The prefix characters are mapped to mode letters via ISUPPORT's PREFIX token.
     */
    private fun handleNames(msg: IrcMessage) {
        // In RPL_NAMREPLY, params are client, channel symbol and channel, so the channel is at
        // index 2.
        val channel = msg.params.getOrNull(2) ?: return
        val trailing = msg.trailing ?: return
        // A trailing or doubled space leaves empty entries, which are no nicks.
        val names = trailing.split(' ').filter { it.isNotEmpty() }
        val ch = channels.getOrPut(channel) { MutableChannelState(channel) }
        val prefixInfo = isupportModule?.state?.value?.prefix

        for (raw in names) {
            val (nick, modes) = extractNickAndModes(raw, prefixInfo)
            // Listed nicks have their modes overwritten; members missing from the list are not
            // removed.
            ch.members[nick] = modes.toMutableSet()
        }
    }

    /**
     * Processes RPL_TOPIC (332) — sets the channel topic from numeric reply.
     */
    private fun handleTopic(msg: IrcMessage) {
        // params[0] is our own nick, so the channel is at index 1.
        val channel = msg.params.getOrNull(1) ?: return
        val topic = msg.trailing ?: return
        val ch = channels.getOrPut(channel) { MutableChannelState(channel) }
        // This change isn't published here; it appears with the next publish call.
        ch.topic = topic
    }

    /**
     * Strips leading prefix characters (~, &, @, %, +) from a NAMES entry
     * and maps each prefix char to its corresponding mode letter using
     * the server's PREFIX ISUPPORT token.
     */
    private fun extractNickAndModes(raw: String, prefixInfo: ISupport.PrefixInfo?): Pair<String, Set<Char>> {
        var nick = raw
        val modes = mutableSetOf<Char>()
        // Without PrefixInfo the default symbols are still stripped, but no modes are recorded
        // because there is no mapping. With PREFIX (ov)@+, "@+alice" gives "alice" with {'o',
        // 'v'}.
        val allowedPrefixes = prefixInfo?.prefixes?.toSet() ?: setOf('~', '&', '@', '%', '+')
        while (nick.isNotEmpty() && nick.first() in allowedPrefixes) {
            val prefixChar = nick.first()
            prefixInfo?.modeForPrefix(prefixChar)?.let { modes.add(it) }
            nick = nick.drop(1)
        }
        return nick to modes
    }

    /** Publishes the current mutable channel state to the public StateFlow. */
    private fun publish() {
        // Sets and maps are copied, so a published snapshot doesn't change when the mutable state
        // is later modified.
        _state.value = channels.mapValues { (_, v) ->
            ChannelState(
                name = v.name,
                members = v.members.mapValues { (nick, modes) ->
                    MemberState(nick, modes.toSet())
                },
                topic = v.topic,
                channelModes = v.channelModes.toSet(),
                key = v.key,
                limit = v.limit,
            )
        }
    }

    /**
     * Determines whether a channel mode character (with a given +/- state)
     * requires a parameter, based on the server's CHANMODES ISUPPORT token.
     *
     * When CHANMODES is not available, 'k' and 'l' take a parameter only
     * when being set (+); every other mode takes none.
     */
    private fun takesParam(chanmodes: ISupport.ChanModes?, adding: Boolean, mode: Char): Boolean {
        chanmodes ?: return when (mode) {
            'k' -> adding
            'l' -> adding
            else -> false
        }
        // Mode characters not listed in any CHANMODES type are treated as taking no argument.
        return when (mode) {
            in chanmodes.listModes -> true           // type A: always param
            in chanmodes.alwaysParamModes -> true     // type B: always param
            in chanmodes.paramOnSetModes -> adding    // type C: param only when setting
            in chanmodes.neverParamModes -> false     // type D: never param
            else -> false
        }
    }

    /**
     * Internal mutable state for a channel.
     *
     * @param name         The channel name (e.g. "#workspace").
     * @param members      Map of nick → set of member mode chars (e.g. "alice" → {'o'}).
     * @param topic        Current channel topic, or null if not set.
     * @param channelModes Active channel modes (e.g. 'k', 'l', 't', 'n', 'm', 'p', 's').
     * @param key          Channel key from +k mode, or null.
     * @param limit        Maximum user limit from +l mode, or null.
     */
    private class MutableChannelState(
        val name: String,
        val members: MutableMap<String, MutableSet<Char>> = mutableMapOf(),
        var topic: String? = null,
        val channelModes: MutableSet<Char> = mutableSetOf(),
        var key: String? = null,
        var limit: Int? = null,
    )
}
