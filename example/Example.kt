// The README's example: a caller of the library in one file. It connects to an IRC server, joins a
// channel, says hello, prints its own WHOIS and the channel's NAMES, prints every PRIVMSG and
// NOTICE it receives, and quits when someone says "!quit" in the channel.
package example

import io.misazo.kirc.client.IrcClient
import io.misazo.kirc.client.IrcClientConfig
import io.misazo.kirc.client.event.IrcEvent
import io.misazo.kirc.client.isupport.ISupportModule
import io.misazo.kirc.client.module.ModuleSpec
import io.misazo.kirc.client.reconnect.AutoRejoinModule
import io.misazo.kirc.client.reconnect.ReconnectModule
import io.misazo.kirc.client.request.RequestsModule
import io.misazo.kirc.client.state.ChannelStateModule
import io.misazo.kirc.transport.TcpTransport
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Arguments: host, port, nick, channel. */
fun main(args: Array<String>) = runBlocking {
    val host = args.getOrElse(0) { "127.0.0.1" }
    // A missing port argument falls back to 6667; a non-numeric one makes toInt throw
    // NumberFormatException, which ends main.
    val port = args.getOrNull(1)?.toInt() ?: 6667
    val nick = args.getOrElse(2) { "kircbot" }
    val channel = args.getOrElse(3) { "#kirc" }

    val client = IrcClient(transport = TcpTransport(host = host, port = port), config = IrcClientConfig(nick = nick))
    val isupport = ISupportModule()
    val requests = RequestsModule()
    client.registerModule(isupport)
    // The ModuleSpec says this module needs ISupportModule, so isupport must be registered as
    // well; otherwise connect refuses the module set with IllegalArgumentException.
    client.registerModule(
        ChannelStateModule(isupportModule = isupport),
        ModuleSpec(requires = setOf(ISupportModule::class)),
    )
    client.registerModule(requests)
    client.registerModule(ReconnectModule())
    client.registerModule(AutoRejoinModule(selfNick = nick))

    val quitBy = CompletableDeferred<String>()
    // UNDISPATCHED runs the collector up to its first suspension right away, so it is subscribed
    // to events before connect is called below.
    val printer = launch(start = CoroutineStart.UNDISPATCHED) {
        client.events.collect { event ->
            when (event) {
                is IrcEvent.Privmsg -> {
                    println("<${event.fromNick}> ${event.target}: ${event.text}")
                    // Trimming lets "!quit" with surrounding spaces count. Only the first
                    // completion takes effect and later ones are ignored by the deferred. A null
                    // sender becomes "?".
                    if (event.target == channel && event.text.trim() == "!quit") quitBy.complete(event.fromNick ?: "?")
                }
                is IrcEvent.Notice -> println("-${event.fromNick ?: "server"}- ${event.target}: ${event.text}")
                else -> Unit
            }
        }
    }

    client.connect()
    client.awaitRegistered(timeout = 15.seconds)
    println("Registered as ${client.currentNick.value}")
    client.join(channel = channel)
    client.privmsg(target = channel, text = "Hello from KIRC!")

    // Uses currentNick rather than nick, since a nick collision during registration can leave the
    // client under another name, such as the nick with an underscore appended.
    val whois = requests.whois(nick = client.currentNick.value).await(timeout = 10.seconds)
    println("WHOIS ${whois.nick}: ${whois.user}@${whois.host} (${whois.realName}) channels=${whois.channels}")
    val names = requests.names(channel = channel).await(timeout = 10.seconds)
    println("NAMES $channel: ${names.nicks}")

    // Suspends here until someone says !quit in the channel.
    val by = quitBy.await()
    client.disconnect(message = "Asked to quit by $by")
    println("Disconnected")
    // runBlocking waits for its children before returning, so the collector is cancelled to let
    // main end.
    printer.cancel()
}
