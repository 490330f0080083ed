/*
 * Checks the TLS and plain TCP transports against real loopback server sockets. A self-signed key
 * store made with the JDK's keytool backs one SSLContext that both the server socket and the
 * client transport use. So the handshake succeeds only when the host name matches the certificate.
 * Accepts run on Dispatchers.IO in parallel with connect, since connect itself performs the
 * handshake, as the refusal test shows.
 */
package io.misazo.kirc.client

import io.misazo.kirc.testutil.PeerConnection
import io.misazo.kirc.testutil.ScriptedPeer
import io.misazo.kirc.testutil.peerTest
import io.misazo.kirc.transport.TcpTransport
import io.misazo.kirc.transport.TlsTcpTransport
import io.misazo.kirc.transport.TransportConfig
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.TrustManagerFactory
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TlsTransportTest {
    /** A key store made by keytool whose certificate names "localhost" only, used by both ends. */
    private val context: SSLContext = run {
        val file = File(Files.createTempDirectory("kirc-tls").toFile(), "peer.p12")
        // keytool comes from the running JDK; the certificate names localhost only and is valid
        // for two days, enough for a test run.
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA",
            "-alias", "peer", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", "changeit",
        ).inheritIO().start()
        check(keytool.waitFor() == 0) { "keytool failed" }
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "changeit".toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "changeit".toCharArray()) }
        // The same store is the trust store, so each end trusts the other's self-signed
        // certificate.
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }

    /**
     * Port 0 picks a free port, and the socket listens on loopback only.
     */
    private fun tlsServer() = context.serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())

    @Test
    fun `registers over TLS with the caller's SSLContext and the host name checked`() = peerTest { _ ->
        tlsServer().use { server ->
            val transport = TlsTcpTransport(host = "localhost", port = server.localPort, config = TransportConfig(sslContext = context))
            val client = IrcClient(transport = transport, config = IrcClientConfig(nick = "kirc"))
            // Started before connect because the client's handshake needs the server side to be
            // accepted.
            val accepted = async(Dispatchers.IO) { PeerConnection(server.accept()) }
            client.connect()
            val conn = accepted.await()
            conn.welcome()
            client.awaitRegistered()
            client.privmsg(target = "#k", text = "secure hello")
            assertEquals("PRIVMSG #k :secure hello", conn.expect("PRIVMSG"))
            client.disconnect()
        }
    }

    @Test
    fun `a certificate that does not name the host is refused`() = peerTest { _ ->
        tlsServer().use { server ->
            val transport = TlsTcpTransport(host = "127.0.0.1", port = server.localPort, config = TransportConfig(sslContext = context))
            val client = IrcClient(transport = transport, config = IrcClientConfig(nick = "kirc"))
            // Reading one byte drives the server's half of the handshake; runCatching is needed
            // because it fails on that side too.
            val accepted = async(Dispatchers.IO) { runCatching { server.accept().apply { getInputStream().read() } } }
            val failure = runCatching { client.connect() }.exceptionOrNull()
            assertTrue(failure is SSLHandshakeException, "$failure")
            assertEquals(IrcConnectionState.Disconnected, client.state.value)
            // Awaited so the accept and its failed read finish before use closes the server
            // socket.
            withContext(Dispatchers.IO) { accepted.await() }
        }
    }

    @Test
    fun `both transports hand a slow collector a whole burst and close the old socket on a new connect`() = peerTest { _ ->
        // An infinite read timeout means no limit.
        val config = TransportConfig(sslContext = context, readTimeout = Duration.INFINITE)
        val plain = ScriptedPeer.loopbackServer(0)
        val tls = tlsServer()
        val ends = listOf(
            TcpTransport(host = "127.0.0.1", port = plain.localPort, config = config) to plain,
            TlsTcpTransport(host = "localhost", port = tls.localPort, config = config) to tls,
        )
        for ((transport, server) in ends) server.use {
            // Bounds accept so a missing connection fails the test rather than hanging.
            server.soTimeout = 5000
            val first = async(Dispatchers.IO) { PeerConnection(server.accept()) }
            transport.connect()
            // All 300 lines are written, and the delay lets them arrive, before any collecting
            // starts, so the transport must hold the whole burst and hand it over in order.
            first.await().send(*Array(300) { "PING :$it" })
            delay(300)
            assertEquals(List(300) { "PING :$it" }, transport.incomingLines.take(300).toList())

            // A second connect on the same transport: the first connection's untilClosed returns
            // only once its socket is closed, which checks that the old socket is dropped.
            val next = async(Dispatchers.IO) { PeerConnection(server.accept()) }
            transport.connect()
            next.await()
            first.await().untilClosed()
            transport.close()
        }
    }
}
