package io.misazo.kirc.testutil

import io.misazo.kirc.client.IrcClient
import io.misazo.kirc.client.IrcClientConfig
import io.misazo.kirc.client.module.IrcLifecycleEvent
import io.misazo.kirc.client.module.IrcModule
import io.misazo.kirc.client.module.IrcModuleContext
import io.misazo.kirc.transport.TcpTransport
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** An in-process IRC server on 127.0.0.1 that a test scripts line by line. */
class ScriptedPeer(private var server: ServerSocket = loopbackServer(0)) : Closeable {
    val port: Int = server.localPort

    fun client(config: IrcClientConfig = IrcClientConfig(nick = "kirc"), scope: CoroutineScope? = null) =
        IrcClient(transport = TcpTransport(host = "127.0.0.1", port = port), config = config, scope = scope)

    suspend fun accept(): PeerConnection = withContext(Dispatchers.IO) { PeerConnection(server.accept()) }

    /** Accepts a connection, reads the client's USER and welcomes it. */
    suspend fun acceptRegistered(nick: String = "kirc"): PeerConnection = accept().also { it.welcome(nick) }

    /** Stops listening until [listenAgain]: connecting fails meanwhile. */
    fun stopListening() = server.close()

    fun listenAgain() { server = loopbackServer(port) }

    override fun close() = server.close()

    companion object {
        fun loopbackServer(port: Int) = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        }
    }
}

/** One accepted client connection. */
class PeerConnection(private val socket: Socket) : Closeable {
    private val out = socket.getOutputStream()
    private val lines = Channel<String>(Channel.UNLIMITED)

    init {
        thread(isDaemon = true) {
            runCatching { socket.getInputStream().bufferedReader().forEachLine { lines.trySend(it) } }
            lines.close()
        }
    }

    fun send(vararg ls: String) = synchronized(out) {
        ls.forEach { out.write("$it\r\n".toByteArray()) }
        out.flush()
    }

    /** The next line starting with [prefix]; lines before it are skipped. */
    suspend fun expect(prefix: String, timeout: Duration = 5.seconds): String = withTimeout(timeout) {
        var line = lines.receive()
        while (!line.startsWith(prefix)) line = lines.receive()
        line
    }

    /** Every line the client sends until it closes the connection. */
    suspend fun untilClosed(timeout: Duration = 5.seconds): List<String> = withTimeout(timeout) {
        val all = mutableListOf<String>()
        for (l in lines) all += l
        all
    }

    /** The lines received within [window], without waiting for more. */
    suspend fun drain(window: Duration = 300.milliseconds): List<String> {
        delay(window)
        return generateSequence { lines.tryReceive().getOrNull() }.toList()
    }

    suspend fun welcome(nick: String = "kirc") {
        expect("USER")
        send(":irc.test 001 $nick :Welcome")
    }

    override fun close() = socket.close()
}


/** Records the lifecycle events and attach/detach calls a module sees. */
class RecordingModule : IrcModule {
    val lifecycle = CopyOnWriteArrayList<IrcLifecycleEvent>()
    var attaches = 0
    var detaches = 0
    lateinit var context: IrcModuleContext

    override suspend fun onAttach(context: IrcModuleContext) {
        this.context = context
        attaches++
        context.scope.launch(start = CoroutineStart.UNDISPATCHED) { context.lifecycle.collect { lifecycle += it } }
    }

    override suspend fun onDetach() {
        detaches++
    }
}

/** Polls [condition] until it holds. */
suspend fun eventually(timeout: Duration = 5.seconds, condition: () -> Boolean) = withTimeout(timeout) {
    while (!condition()) delay(20)
}

/** Runs [block] against a fresh peer; coroutines it launched are cancelled at the end. */
fun peerTest(block: suspend CoroutineScope.(ScriptedPeer) -> Unit) = runBlocking {
    ScriptedPeer().use { peer ->
        withTimeout(30.seconds) {
            coroutineScope {
                block(peer)
                coroutineContext.cancelChildren()
            }
        }
    }
}
