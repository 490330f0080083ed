/*
 * Checks the channel state, tracker and request modules by scripting server lines and reading back
 * what the modules publish. Modules update their state on their own, so each test sends lines and
 * then polls with eventually for a visible change before asserting. The ISUPPORT module is fed
 * first wherever a state module reads PREFIX or CHANMODES from it.
 */
package io.misazo.kirc.client

import io.misazo.kirc.client.isupport.ISupportModule
import io.misazo.kirc.client.request.ListEntry
import io.misazo.kirc.client.request.NamesEntry
import io.misazo.kirc.client.request.RequestsModule
import io.misazo.kirc.client.state.ChannelState
import io.misazo.kirc.client.state.ChannelStateModule
import io.misazo.kirc.client.state.ChannelTrackerModule
import io.misazo.kirc.client.state.MemberState
import io.misazo.kirc.testutil.PeerConnection
import io.misazo.kirc.testutil.eventually
import io.misazo.kirc.testutil.peerTest
import kotlin.time.Duration.Companion.seconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StateAndRequestsTest {
    private fun members(vararg pairs: Pair<String, Set<Char>>) = pairs.associate { (n, m) -> n to MemberState(n, m) }

    @Test
    fun `channel state follows JOIN, 332, 353, MODE, NICK, KICK, QUIT, TOPIC and PART`() = peerTest { peer ->
        val client = peer.client()
        val isupport = ISupportModule()
        val channels = ChannelStateModule(isupportModule = isupport)
        client.registerModule(isupport)
        client.registerModule(channels)
        client.connect()
        val conn = peer.acceptRegistered()
        // PREFIX maps @ to o and + to v; CHANMODES puts b in the list group, k in the
        // always-takes-an-argument group, l in the argument-when-set group and imnt in the
        // no-argument group.
        conn.send(":irc.test 005 kirc PREFIX=(ov)@+ CHANMODES=b,k,l,imnt :are supported")
        eventually { isupport.state.value.prefix != null }

        // Each step's until picks a change made by its last line, so the next step never starts
        // before the module has handled the previous ones.
        suspend fun step(vararg lines: String, until: (ChannelState?) -> Boolean) {
            conn.send(*lines)
            eventually { until(channels.state.value["#k"]) }
        }
        step(":kirc!u@h JOIN :#k", ":irc.test 332 kirc #k :old topic", ":irc.test 353 kirc = #k :kirc @alice +bob") {
            it?.members?.size == 1
        }
        // 353 and 332 are published with the 366 that ends the list.
        step(":irc.test 366 kirc #k :End") { it?.topic == "old topic" }
        assertEquals(members("kirc" to emptySet(), "alice" to setOf('o'), "bob" to setOf('v')), channels.state.value["#k"]?.members)
        // Arguments are taken in order: +k takes pw as the key, +b takes *!*@spam, +l takes 10 as
        // the limit and -v takes bob, removing his v.
        step(":alice!a@h MODE #k +kbl-v pw *!*@spam 10 bob") { it?.limit == 10 }
        step(":bob!b@h NICK robert") { it?.members?.containsKey("robert") == true }
        step(":alice!a@h KICK #k robert :out") { it?.members?.keys == setOf("kirc", "alice") }
        step(":dave!d@h JOIN #k") { it?.members?.size == 3 }
        step(":dave!d@h QUIT :bye", ":alice!a@h TOPIC #k :new topic") { it?.topic == "new topic" }
        step(":alice!a@h PART #k") { it?.members?.size == 1 }

        // channelModes keeps k, b and l from the one MODE line, and key and limit keep their
        // arguments.
        val expected = ChannelState(
            name = "#k",
            members = members("kirc" to emptySet()),
            topic = "new topic",
            channelModes = setOf('k', 'b', 'l'),
            key = "pw",
            limit = 10,
        )
        assertEquals(expected, channels.state.value["#k"])
    }

    @Test
    fun `MODE arguments follow CHANMODES when the server sent it, else only +k and +l take one`() = peerTest { peer ->
        val client = peer.client()
        val isupport = ISupportModule()
        val withChanModes = ChannelStateModule(isupportModule = isupport)
        val without = ChannelStateModule()
        listOf(isupport, withChanModes, without).forEach { client.registerModule(it) }
        client.connect()
        val conn = peer.acceptRegistered()
        conn.send(":irc.test 005 kirc CHANMODES=b,k,l,imnt :are supported", ":kirc!u@h JOIN #k")
        eventually { isupport.state.value.chanModes != null && without.state.value["#k"] != null && withChanModes.state.value["#k"] != null }

        // With CHANMODES, k always takes an argument, so -k takes pw and +o takes alice. Without
        // it only +k and +l take one, so -k takes nothing and +o takes pw, which then appears as
        // an operator named pw.
        conn.send(":op!o@h MODE #k -k+o pw alice")
        eventually { without.state.value["#k"]?.members?.size == 2 && withChanModes.state.value["#k"]?.members?.size == 2 }
        assertEquals(members("kirc" to emptySet(), "alice" to setOf('o')), withChanModes.state.value["#k"]?.members)
        assertEquals(members("kirc" to emptySet(), "pw" to setOf('o')), without.state.value["#k"]?.members)
    }

    @Test
    fun `the tracker lists each channel's users`() = peerTest { peer ->
        val client = peer.client()
        val tracker = ChannelTrackerModule()
        client.registerModule(tracker)
        client.connect()
        val conn = peer.acceptRegistered()
        // The 353 has a double space and a trailing space, and the expected set shows no empty
        // nick and no @ or + prefix.
        conn.send(":kirc!u@h JOIN :#k", ":irc.test 353 kirc = #k :kirc  @alice +bob ", ":bob!b@h PART #k")
        eventually { tracker.users("#k") == setOf("kirc", "alice") }
    }

    /**
     * The replies mix in 311 and 318 for another nick, including its 318 first, which must not
     * complete or fill the request for kirc.
     */
    private suspend fun PeerConnection.answerWhois() {
        expect("WHOIS kirc")
        send(
            ":irc.test 311 kirc other o host * :Someone else",
            ":irc.test 311 kirc kirc u example.host * :Kirc Bot",
            ":irc.test 319 kirc kirc :@#k #other",
            ":irc.test 318 kirc other :End of WHOIS",
            ":irc.test 318 kirc kirc :End of WHOIS",
        )
    }

    @Test
    fun `WHOIS, NAMES and LIST complete with their own replies only`() = peerTest { peer ->
        val client = peer.client()
        val requests = RequestsModule()
        client.registerModule(requests)
        client.connect()
        val conn = peer.acceptRegistered()

        val whois = requests.whois(nick = "kirc")
        conn.answerWhois()
        val result = whois.await(timeout = 5.seconds)
        // From 311 the fields after the nick are user and host, then a * that is skipped, then the
        // real name.
        assertEquals(listOf("kirc", "u", "example.host", "Kirc Bot"), listOf(result.nick, result.user, result.host, result.realName))
        assertEquals(listOf("@#k", "#other"), result.channels)

        val names = requests.names(channel = "#k")
        conn.expect("NAMES #k")
        // The #other 353 and 366 are ignored; #k entries from both 353 lines are gathered until
        // #k's own 366.
        conn.send(
            ":irc.test 353 kirc = #other :stranger",
            ":irc.test 353 kirc = #k :@alice +bob",
            ":irc.test 366 kirc #other :End",
            ":irc.test 353 kirc = #k :kirc",
            ":irc.test 366 kirc #k :End",
        )
        val entries = listOf(NamesEntry("alice", "@"), NamesEntry("bob", "+"), NamesEntry("kirc"))
        assertEquals(entries, names.await(timeout = 5.seconds).entries)

        val list = requests.list(mask = "#k*")
        conn.expect("LIST #k*")
        // A visible count that is not a number, x here, becomes null, and an empty topic stays
        // empty.
        conn.send(":irc.test 322 kirc #k 3 :a topic", ":irc.test 322 kirc #kk x :", ":irc.test 323 kirc :End of LIST")
        assertEquals(listOf(ListEntry("#k", 3, "a topic"), ListEntry("#kk", null, "")), list.await(timeout = 5.seconds).entries)
    }
}
