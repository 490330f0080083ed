package io.misazo.kirc.client.internal

import io.misazo.kirc.client.IrcClientError
import io.misazo.kirc.client.IrcConnectionState
import io.misazo.kirc.client.module.IrcLifecycleEvent
import io.misazo.kirc.client.sasl.SaslCoordinator
import io.misazo.kirc.client.session.RegistrationState
import io.misazo.kirc.irc.IrcMessage
import io.misazo.kirc.irc.Prefix
import io.misazo.kirc.transport.IrcTransport
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Drives the inbound side of the session. Reads lines from the transport,
 * parses them, dispatches the protocol plumbing that must happen regardless of
 * registration state (PING/PONG, CAP, SASL, 001 → Registered), and emits both
 * registered and pre-registered messages on the public message flow.
 *
 * When the read loop ends (the transport closes or fails) it flips the
 * connection state back to [IrcConnectionState.Disconnected] and emits
 * [IrcLifecycleEvent.Disconnected]; a connection that ends before RPL_WELCOME
 * leaves the registration [RegistrationState.Failed].
 */
internal class IrcReader(
    private val transport: IrcTransport,
    private val state: MutableStateFlow<IrcConnectionState>,
    private val registrationState: MutableStateFlow<RegistrationState>,
    private val messages: MutableSharedFlow<IrcMessage>,
    private val errors: MutableSharedFlow<IrcClientError>,
    private val lifecycle: MutableSharedFlow<IrcLifecycleEvent>,
    private val capNegotiator: CapNegotiator,
    private val sasl: SaslCoordinator,
    private val inboundFilter: suspend (IrcMessage) -> IrcMessage?,
    private val sendRaw: suspend (String) -> Unit,
    private val onActivity: (() -> Unit)? = null,
    /**
     * Fired when the server replies with 433 (nick already in use).
     */
    private val onNickInUse: (suspend () -> Unit)? = null,
    /**
     * Fired when our own NICK has been confirmed by the server echoing back
     * a successful NICK message. Receives the new nick string.
     */
    private val onNickChange: (suspend (String) -> Unit)? = null,
    /**
     * Predicate that returns true if the supplied nick matches the client's
     * current nick. Used to attribute NICK echoes to ourselves vs other users.
     */
    private val isOurNick: ((String) -> Boolean)? = null,
) {
    suspend fun run() {
        var disconnectedEmitted = false
        try {
            transport.incomingLines.collect { line ->
                if (line.isEmpty()) return@collect
                // Activity is recorded before parsing, so a line that fails to parse still counts.
                // Empty lines do not count.
                onActivity?.invoke()
                val msg = try {
                    IrcMessage.parse(line)
                } catch (t: Throwable) {
                    errors.emit(IrcClientError.ParseError(line, t))
                    return@collect
                }

                // Side effects run before the inbound filter, so PING, CAP, SASL and 001 are
                // handled even when the filter drops the message.
                handleSideEffects(msg)
                val filtered = inboundFilter(msg) ?: return@collect
                messages.emit(filtered)
            }
        } catch (t: Throwable) {
            // Any throwable from collection ends up here, including one thrown by a handler or
            // emit inside the loop, and it ends the loop. Cancellation is no transport error and
            // goes on up.
            if (t is CancellationException) throw t
            errors.emit(IrcClientError.TransportError(t))
        } finally {
            // This runs on normal end, on failure and on cancellation, so the state never stays
            // Registered after the loop exits.
            state.value = IrcConnectionState.Disconnected
            registrationState.value =
                if (registrationState.value == RegistrationState.Registered) RegistrationState.Idle
                else RegistrationState.Failed
            if (!disconnectedEmitted) {
                disconnectedEmitted = true
                lifecycle.emit(IrcLifecycleEvent.Disconnected)
            }
        }
    }

    private suspend fun handleSideEffects(msg: IrcMessage) {
        when (msg.command) {
            "PING" -> {
                // The token comes from the trailing part, then the first param, then an empty
                // string. For example, "PING :abc" gets the reply "PONG :abc".
                val token = msg.trailing ?: msg.params.firstOrNull() ?: ""
                sendRaw("PONG :$token")
            }
            "CAP" -> capNegotiator.handle(msg)
            "AUTHENTICATE", "902", "903", "904", "905", "906", "907" -> {
                sasl.handle(msg)
            }
            "001" -> {
                state.value = IrcConnectionState.Registered
                registrationState.value = RegistrationState.Registered
            }
            "433" -> onNickInUse?.invoke()
            "NICK" -> {
                // The prefix nick is the old nick. A NICK without a user prefix is ignored.
                val oldNick = (msg.prefix as? Prefix.User)?.nick ?: return
                // If isOurNick is null, no nick change is ever reported.
                if (isOurNick?.invoke(oldNick) == true) {
                    val newNick = msg.trailing ?: msg.params.firstOrNull()
                    if (!newNick.isNullOrBlank()) {
                        onNickChange?.invoke(newNick)
                    }
                }
            }
        }
    }
}
