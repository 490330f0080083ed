package io.misazo.kirc.transport

import io.misazo.kirc.irc.ByteLineBuffer
import io.misazo.kirc.irc.LineBuffer
import io.misazo.kirc.transport.internal.applyTransportConfig
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * TCP transport for IRC. Reads lines via an internal line buffer; writes in the configured charset with CRLF.
 */
public class TcpTransport(
    private val host: String,
    private val port: Int,
    private val config: TransportConfig = TransportConfig(),
    private val charset: Charset = Charsets.UTF_8,
    maxLineBytes: Int = LineBuffer.DEFAULT_MAX_LINE_LENGTH,
) : IrcTransport {

    /**
     * 510 leaves room for CRLF within the IRC 512-byte line limit.
     */
    private val lineBuffer = ByteLineBuffer(maxLineBytes)

    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var socket: Socket? = null
    private var input: BufferedInputStream? = null
    private var output: BufferedOutputStream? = null
    private var inbound: Channel<String> = Channel(Channel.BUFFERED)
    /**
     * Starts as an already-cancelled job so that connect and close can cancel it without a null
     * check.
     */
    private var readJob: Job = ioScope.launch {}.also { it.cancel() }

    /**
     * Each read returns a flow over the channel current at that moment, and connect replaces that
     * channel, so collectors must collect again after reconnecting.
     */
    override val incomingLines: Flow<String>
        get() = inbound.receiveAsFlow()

    override suspend fun connect() {
        withContext(Dispatchers.IO) {
            val s = Socket()
            s.applyTransportConfig(config)
            s.connect(InetSocketAddress(host, port), config.connectTimeout.inWholeMilliseconds.toInt())
            // A socket left open by the previous connection is closed, which ends its read loop.
            runCatching { socket?.close() }
            socket = s
            input = BufferedInputStream(s.getInputStream())
            output = BufferedOutputStream(s.getOutputStream())
            inbound.close()
            inbound = Channel(Channel.BUFFERED)
            if (readJob.isActive) readJob.cancel()
            readJob = ioScope.launch { readLoop(inbound) }
        }
    }

    override suspend fun sendLine(line: String) {
        // Throws IllegalStateException before connect or after close.
        val out = output ?: error("Transport not connected")
        withContext(Dispatchers.IO) {
            val bytes = (line + "\r\n").toByteArray(charset)
            out.write(bytes)
            out.flush()
        }
    }

    override suspend fun close() {
        withContext(Dispatchers.IO) {
            runCatching { readJob.cancel() }
            runCatching { socket?.close() }
            socket = null
            input = null
            output = null
            lineBuffer.clear()
            runCatching { inbound.close() }
        }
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
                val lines = lineBuffer.append(buf, 0, n)
                // send waits while the channel is full, so a slow collector loses no line.
                for (line in lines) {
                    channel.send(String(line, charset))
                }
            }
            // At end of stream, whatever the buffer still holds is sent as a last line.
            lineBuffer.flush()?.let { channel.send(String(it, charset)) }
        } catch (_: Throwable) {
            channel.close()
            return
        }
        channel.close()
    }
}
