/*
 * Keeps one TLS connection to a host and port, sending lines terminated with CRLF and publishing
 * received lines as a flow. connect opens a plain socket, wraps it in TLS and completes the
 * handshake. Only then does it swap in the new streams, a fresh channel and a new read job. The
 * read loop splits incoming bytes into lines through lineBuf and sends the decoded strings into
 * the channel it was launched with. close cancels the job, closes the socket, drops the streams,
 * clears the buffer and closes the channel.
 */
package io.misazo.kirc.transport

import io.misazo.kirc.irc.ByteLineBuffer
import io.misazo.kirc.irc.LineBuffer
import io.misazo.kirc.transport.internal.applyTransportConfig
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TlsTcpTransport(
    private val host: String,
    private val port: Int,
    private val config: TransportConfig = TransportConfig(),
    private val charset: Charset = Charsets.UTF_8,
    private val sslSocketFactory: SSLSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory,
    maxLineBytes: Int = LineBuffer.DEFAULT_MAX_LINE_LENGTH
) : IrcTransport {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var inbound = Channel<String>(Channel.BUFFERED)
    /**
     * This starts as an already-cancelled job, so connect can always cancel the previous job
     * without a null check.
     */
    private var readJob: Job = scope.launch { }.also { it.cancel() }

    private var socket: SSLSocket? = null
    private var input: BufferedInputStream? = null
    private var output: BufferedOutputStream? = null

    private val lineBuf = ByteLineBuffer(maxLineBytes)

    /**
     * Each access reads the current channel, so collectors must collect again after a reconnect to
     * see the new connection's lines.
     */
    override val incomingLines: Flow<String>
        get() = inbound.receiveAsFlow()

    init {
        require(host.isNotBlank()) { "host must not be blank" }
        require(port in 1..65535) { "port must be in 1..65535" }
        require(maxLineBytes >= 64) { "maxLineBytes is unrealistically low" }
    }

    override suspend fun connect(): Unit = withContext(Dispatchers.IO) {
        val raw = Socket()
        raw.applyTransportConfig(config)
        // The timeout is converted to whole milliseconds, so 10 seconds becomes 10000.
        raw.connect(InetSocketAddress(host, port), config.connectTimeout.inWholeMilliseconds.toInt())

        // An SSL context from config takes precedence over the factory passed to the constructor.
        val factory = config.sslContext?.socketFactory ?: sslSocketFactory
        // With autoClose set to true, closing the TLS socket also closes raw.
        val s = factory.createSocket(raw, host, port, true) as SSLSocket
        s.applyTransportConfig(config)
        if (config.verifyHostname) {
            val params = s.sslParameters
            // The HTTPS algorithm makes the handshake reject certificates whose names do not match
            // host.
            params.endpointIdentificationAlgorithm = "HTTPS"
            s.sslParameters = params
        }
        // The handshake runs before any field is replaced, so a failure leaves the existing
        // connection's state in place.
        s.startHandshake()

        // A socket left open by the previous connection is closed, which ends its read loop.
        runCatching { socket?.close() }
        socket = s
        input = BufferedInputStream(s.getInputStream())
        output = BufferedOutputStream(s.getOutputStream())

        // Closing the old channel ends flows collected from it.
        inbound.close()
        inbound = Channel(Channel.BUFFERED)

        readJob.cancel()
        readJob = scope.launch { readLoop(inbound) }
    }

    override suspend fun sendLine(line: String) {
        // A CR or LF would split the text into extra protocol lines, so such input throws
        // IllegalArgumentException.
        require('\r' !in line && '\n' !in line)
        val bytes = (line + "\r\n").toByteArray(charset)
        withContext(Dispatchers.IO) {
            // This is null before the first connect and after close.
            val out = output ?: throw IllegalStateException("Not connected")
            out.write(bytes)
            out.flush()
        }
    }

    override suspend fun close(): Unit = withContext(Dispatchers.IO) {
        runCatching { readJob.cancel() }
        runCatching { socket?.close() }
        socket = null
        input = null
        output = null
        lineBuf.clear()
        runCatching { inbound.close() }
    }

    /**
     * Feeds [channel], the one of the connection this loop reads, so a loop that ends after a
     * reconnect never closes the next connection's channel.
     */
    private suspend fun readLoop(channel: Channel<String>) {
        val inp = input ?: return
        val buf = ByteArray(4096)
        try {
            while (true) {
                val n = inp.read(buf)
                if (n < 0) break
                val lines = lineBuf.append(buf, 0, n)
                // send waits while the channel is full, so a slow collector loses no line.
                for (ln in lines) channel.send(String(ln, charset))
            }
            // At end of stream, bytes left without a line terminator are delivered as one last
            // line.
            lineBuf.flush()?.let { channel.send(String(it, charset)) }
        } catch (_: Throwable) {
            // socket closed or read error: the channel is closed below
        } finally {
            channel.close()
        }
    }
}
