package io.misazo.kirc.client

import io.misazo.kirc.annotation.InternalKircApi
import io.misazo.kirc.client.event.IrcEvent
import io.misazo.kirc.client.internal.CallbackRef
import io.misazo.kirc.client.internal.CapNegotiator
import io.misazo.kirc.client.internal.ClientCommandSender
import io.misazo.kirc.client.internal.IrcReader
import io.misazo.kirc.client.internal.ModuleContextImpl
import io.misazo.kirc.client.internal.PingSupervisor
import io.misazo.kirc.client.internal.RegistrationController
import io.misazo.kirc.client.internal.SendQueue
import io.misazo.kirc.client.module.IrcClientControl
import io.misazo.kirc.client.module.IrcInterceptorModule
import io.misazo.kirc.client.module.IrcLifecycleEvent
import io.misazo.kirc.client.module.IrcModule
import io.misazo.kirc.client.module.IrcModuleContext
import io.misazo.kirc.client.module.ModuleSpec
import io.misazo.kirc.client.sasl.SaslCoordinator
import io.misazo.kirc.client.session.RegistrationState
import io.misazo.kirc.irc.IrcMessage
import io.misazo.kirc.transport.IrcTransport

import kotlin.reflect.KClass
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * The primary entry point for interacting with an IRC network.
 *
 * [IrcClient] composes the transport abstraction, reader loop, send queue,
 * and the internal subsystems (capability negotiation, SASL, registration,
 * ping supervision, modules) into a single client.
 *
 * ## Lifecycle
 *
 * 1. Construct with a [transport] and [config]
 * 2. Call [connect] to open the socket and start registration
 * 3. Interact via high-level commands ([join], [privmsg], etc.)
 * 4. Observe inbound traffic via [messages] and [events]
 * 5. Call [disconnect] to send QUIT and tear down
 *
 * ## Threading model
 *
 * - One coroutine reads from the transport and emits to [messages].
 * - Outbound writes go through a [SendQueue].
 * - State is exposed through [StateFlow]s.
 *
 * @param transport the network transport to connect through
 * @param config connection configuration
 * @param scope coroutine scope for internal jobs; when null, a
 *   supervised scope on [Dispatchers.Default] is created
 */
class IrcClient(
    private val transport: IrcTransport,
    val config: IrcClientConfig,
    scope: CoroutineScope? = null,
) {

    /**
     * A caller-supplied scope is used as is, and this class never cancels it.
     */
    private val scope: CoroutineScope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // ══════════════════════════════════════════════════════════════════════════
    //  Observable state
    // ══════════════════════════════════════════════════════════════════════════

    private val _state = MutableStateFlow<IrcConnectionState>(IrcConnectionState.Disconnected)

    /** Observable connection lifecycle state. Replays the latest value to new collectors. */
    val state: StateFlow<IrcConnectionState> = _state.asStateFlow()

    /**
     * Hot flow of every parsed inbound IRC message (after
     * [IrcInterceptorModule] interception). Late-joining collectors
     * do not receive messages emitted before they subscribed.
     *
     * Buffer: 256 messages, [BufferOverflow.DROP_OLDEST].
     */
    private val _messages = MutableSharedFlow<IrcMessage>(
        replay = 0,
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * With DROP_OLDEST, emit never suspends. A collector more than 256 messages behind loses the
     * oldest ones.
     */
    val messages: Flow<IrcMessage> = _messages.asSharedFlow()

    /**
     * Hot flow of decoded inbound IRC events, derived from every
     * arriving [IrcMessage]. Late-joining collectors do not receive
     * events before they subscribed.
     */
    val events: Flow<IrcEvent> = IrcEventMappingFlow(messages)

    /**
     * Out-of-band client errors that are not connection state changes.
     *
     * It is intentionally separate from [messages] and [state] to avoid
     * coupling anomaly handling with command/event stream semantics.
     *
     * Buffer: 64 errors, [BufferOverflow.SUSPEND].
     */
    private val _errors = MutableSharedFlow<IrcClientError>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.SUSPEND,
    )
    val errors: Flow<IrcClientError> = _errors.asSharedFlow()

    // ══════════════════════════════════════════════════════════════════════════
    //  Internal subsystems
    // ══════════════════════════════════════════════════════════════════════════

    private val sendQueue = SendQueue(this.scope, transport)

    /** Builds the command lines of the high-level helpers and sends them through the pipeline. */
    private val commands = ClientCommandSender(sendRaw = { line -> sendRawThroughPipeline(line) })

    /**
     * Nick-tracking state flow. Seeded from [config.nick][IrcClientConfig.nick];
     * updated after a server-side rename or a collision-based retry. The reader
     * uses it to recognise the client's own nick.
     */
    private val _currentNick = MutableStateFlow(config.nick)
    val currentNick: StateFlow<String> = _currentNick.asStateFlow()

    /** Attempt counter for nick-in-use collision handling. Resets on each [connect]. */
    private var nickCollisionAttempt = 0

    /**
     * Poke invoked when SASL completes so the runtime can continue the
     * `CAP REQ`/`CAP END` flow. Wired to [CapNegotiator.notifySaslDone] after both
     * coordinators exist (forward-reference resolution).
     */
    val capEndPoke = CallbackRef()

    /** SASL handler, built from [IrcClientConfig.sasl]. */
    val sasl = SaslCoordinator(
        config = config.sasl,
        sendRaw = { line -> sendRawThroughPipeline(line) },
        onDone = { capEndPoke() },
    )

    /** CAP negotiation state machine. */
    val capNegotiator: CapNegotiator = CapNegotiator(
        requestedCaps = config.requestedCaps,
        sendRaw = { line -> sendRawThroughPipeline(line) },
        saslRequested = config.sasl != null,
        startSasl = { sasl.startIfConfigured() },
        isSaslDone = { sasl.done },
    ).also {
        // The lambda reads the capNegotiator property only when invoked, so capturing it here
        // works even though the property is assigned only after also returns. It must not be
        // called before construction finishes.
        capEndPoke.set { capNegotiator.notifySaslDone() }
    }

    /** Registration flow controller (NICK/USER). */
    private val registrationController = RegistrationController(
        config = config,
        sendRaw = { line -> sendRawThroughPipeline(line) },
    )

    /** Observable registration state. */
    private val _registrationState = MutableStateFlow<RegistrationState>(RegistrationState.Idle)
    val registrationState: StateFlow<RegistrationState> = _registrationState.asStateFlow()

    // ══════════════════════════════════════════════════════════════════════════
    //  Module system
    // ══════════════════════════════════════════════════════════════════════════

    internal data class RegisteredModule(
        val module: IrcModule,
        val spec: ModuleSpec,
        /** Registration order; used as the secondary sort key after priority. */
        val order: Int,
        /**
         * Per-module coroutine scope. Each module gets its own SupervisorJob
         * on [Dispatchers.Default], so one module's failure doesn't cancel
         * others. Its children are cancelled when the module is detached.
         */
        val scope: CoroutineScope,
    )

    private val modules: MutableList<RegisteredModule> = mutableListOf()
    private var moduleOrderCounter = 0

    /** True from the attach in [connect] until the modules are detached. */
    private var modulesAttached = false

    /**
     * Lifecycle event stream; modules observe it through their
     * [IrcModuleContext].
     */
    internal val _lifecycle = MutableSharedFlow<IrcLifecycleEvent>(
        replay = 1,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Hot lifecycle event flow; replays the most recent event. */
    private val lifecycle: SharedFlow<IrcLifecycleEvent> = _lifecycle.asSharedFlow()

    /**
     * Liveness supervisor. Created in [connect] and stopped on
     * [disconnect] or when the connection drops; null before the first
     * connect and after either.
     */
    internal var pingSupervisor: PingSupervisor? = null

    /** The current connection's reader loop; [disconnect] waits for it to end. */
    private var readerJob: Job? = null

    /**
     * Reader loop: reads lines from the transport, feeds the CAP/SASL
     * coordinators and the inbound interceptor chain, and emits parsed
     * messages to [messages]. Also drives nick-in-use retries and
     * nick-rename tracking via [currentNick].
     */
    private val reader: IrcReader = IrcReader(
        transport = transport,
        state = _state,
        registrationState = _registrationState,
        messages = _messages,
        errors = _errors,
        lifecycle = _lifecycle,
        capNegotiator = capNegotiator,
        sasl = sasl,
        inboundFilter = { m -> applyInboundInterceptors(m) },
        sendRaw = { line -> sendQueue.send(line) },
        onActivity = { pingSupervisor?.markActivity() },
        onNickInUse = { handleNickInUse() },
        onNickChange = { newNick -> _currentNick.value = newNick },
        isOurNick = { n -> n.equals(_currentNick.value, ignoreCase = true) },
    )

    /**
     * This uses the constructor parameter scope, not the property, so the forwarder exists only
     * when the caller supplied a scope.
     */
    init {
        // Lifecycle forwarder; launched only on a caller-supplied scope.
        scope?.launch {
            // lifecycle replays one event, so a collector that starts after connect still receives
            // the latest Connected.
            lifecycle.collect { event ->
                // A fresh connection counts as liveness activity.
                if (event == IrcLifecycleEvent.Connected) {
                    // pingSupervisor is null before the first connect and after disconnect, and
                    // then nothing is marked.
                    pingSupervisor?.markActivity()
                }
            }
        }
    }

    /**
     * Compute the delivery order: primary by descending
     * [ModuleSpec.priority] (0=default, higher=earlier), secondary by
     * registration order ([RegisteredModule.order]). Module `requires`
     * edges force dependents after their dependency. Throws on a cycle
     * or a missing dependency.
     */
    private fun computeModuleAttachOrder(): List<RegisteredModule> {
        // Kahn's topological sort on requires edges, with priority
        // and order as tie-breakers within a pop.
        val moduleByType = modules.groupBy { it.module::class }
        for (m in modules) {
            for (req in m.spec.requires) {
                // Any registered module of the required class satisfies the requirement. This runs
                // on every connect, before transport.connect, so the IllegalArgumentException
                // leaves the client Disconnected with no connection opened.
                require(req in moduleByType) {
                    "Module ${m.module::class.qualifiedName} requires " +
                        "${req.qualifiedName}, but it is not registered"
                }
            }
        }
        // Repeatedly take every module whose dependencies are already placed.
        val remaining = modules.toMutableList()
        val result = mutableListOf<RegisteredModule>()
        while (remaining.isNotEmpty()) {
            // A module is ready once a module of each required class is already in result. A
            // module that requires its own class never becomes ready and ends in the cycle error.
            val ready = remaining.filter { m ->
                m.spec.requires.all { req -> result.any { it.module::class == req } }
            }
            // Missing dependencies were rejected above, so a round with nothing ready means a
            // cycle among the remaining modules.
            if (ready.isEmpty()) {
                throw IllegalArgumentException(
                    "Module dependency cycle or unsatisfied ordering among: " +
                        remaining.joinToString { it.module::class.simpleName ?: "Unknown" },
                )
            }
            // Among ready modules, apply priority+order sort.
            val sortedReady = ready.sortedWith(ThenByOrderComparator(ModulePriorityComparator()))
            // Priority only orders modules within one round. Example: A (priority 0) and B
            // (priority 10, requires A) attach as A then B, because B is not ready until A is
            // placed.
            result.addAll(sortedReady)
            // Removal relies on data-class equality. The unique order value keeps two
            // registrations of the same module instance distinct.
            remaining.removeAll(sortedReady)
        }
        return result
    }

    /**
     * Register a module. Registered modules are attached on [connect]
     * in dependency and priority order.
     *
     * Modules are **auto-cleaned** on [disconnect] — no manual cancel needed.
     */
    fun registerModule(module: IrcModule, spec: ModuleSpec = ModuleSpec()) {
        // This scope is not a child of the client scope. Cancelling the client scope leaves module
        // coroutines running until disconnect cancels them.
        val moduleScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // A module registered while connected is not attached until the next connect.
        modules += RegisteredModule(module, spec, moduleOrderCounter++, moduleScope)
    }

    /**
     * Convenience overload; equivalent to
     * `registerModule(module, ModuleSpec(priority = priority, requires = requires))`.
     */
    @Suppress("Unused")
    fun registerModule(module: IrcModule, priority: Int = 0, requires: Set<KClass<out IrcModule>> = emptySet()) {
        registerModule(module, ModuleSpec(priority = priority, requires = requires))
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Lifecycle
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Open the connection, start the reader loop, and begin CAP negotiation
     * plus initial NICK/USER registration.
     *
     * Returns after the reader is running and the [RegistrationController]
     * has sent the initial NICK and USER lines. Registration completion
     * is signalled asynchronously via RPL_WELCOME — observe
     * [registrationState] to know when the IRC handshake is done.
     *
     * @throws IllegalStateException if not currently disconnected
     */
    @OptIn(ExperimentalCoroutinesApi::class) // resetReplayCache
    suspend fun connect() {
        check(_state.value == IrcConnectionState.Disconnected)
        // Attach order is settled before the transport opens, so a missing dependency or a cycle
        // leaves the client Disconnected.
        val orderedModules = computeModuleAttachOrder()

        _state.value = IrcConnectionState.Connecting
        try {
            transport.connect()
        } catch (t: Throwable) {
            // A failed attempt leaves the client Disconnected, so a later connect may retry.
            _state.value = IrcConnectionState.Disconnected
            throw t
        }
        _state.value = IrcConnectionState.Connected
        // This reset happens before registration, so collision retries restart at attempt 0 and
        // the initial NICK uses config.nick.
        nickCollisionAttempt = 0
        _currentNick.value = config.nick

        // Start a fresh liveness supervisor now that the transport is live.
        // It runs under the client scope and is stopped on disconnect().
        pingSupervisor?.stop()
        // Any earlier supervisor is stopped before replacement so only one supervises this
        // connection. Its PING goes straight to sendQueue, skipping outbound interceptors, and
        // close failures are swallowed.
        pingSupervisor = PingSupervisor(
            scope = scope,
            timeout = config.livenessTimeout,
            sendPing = { sendQueue.send("PING :${config.livenessPingToken}") },
            onTimeout = { runCatching { transport.close() } },
        )

        // A lost connection skips disconnect(), so its modules are detached and CAP and SASL are
        // cleared here. The modules attached below must not see the previous connection's last
        // lifecycle event.
        if (modulesAttached) detachModules()
        capNegotiator.reset()
        sasl.reset()
        _lifecycle.resetReplayCache()

        // Attach modules before the reader starts.
        // Modules attach in dependency and priority order. The interceptor list built next follows
        // the same order, which is the order onOutbound and onInbound run.
        orderedModules.forEach { rm ->
            rm.module.onAttach(
                ModuleContextImpl(
                    rm.scope,
                    messages,
                    events,
                    errors,
                    negotiatedCaps,
                    state,
                    registrationState,
                    lifecycle,
                    controlImpl,
                    { line -> sendRawThroughPipeline(line) },
                ),
            )
        }
        modulesAttached = true

        // Build the interceptor list once per connection, in attach order.
        interceptors = orderedModules.mapNotNull { rm -> rm.module as? IrcInterceptorModule }

        // Set before the reader starts, so a connection that ends at once fails the registration.
        _registrationState.value = RegistrationState.WaitingForWelcome

        // Start the reader loop UNDISPATCHED so it runs up to its first
        // suspension point before connect() continues.
        readerJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // The Connected event and the handshake lines below are issued only after the reader
            // has reached its first suspension.
            reader.run()
        }

        // Announce the connection on the lifecycle stream.
        _lifecycle.tryEmit(IrcLifecycleEvent.Connected)

        // Kick off CAP negotiation and registration sequentially so the
        // server sees a clean handshake start (CAP first, then NICK/USER).
        capNegotiator.startIfNeeded()
        // This uses the nick just reset from config.nick. The Connected tryEmit above cannot fail
        // on this replay-1, DROP_OLDEST flow.
        registrationController.performInitialRegistration(_currentNick.value)
    }

    /**
     * Send `QUIT`, close the transport, and stop the reader loop.
     *
     * Safe to call from any state. Registration state resets to [RegistrationState.Idle].
     *
     * @param message optional QUIT reason; plain `QUIT` is sent when null
     */
    @Suppress("MemberVisibilityCanBePrivate")
    suspend fun disconnect(message: String? = null) {
        // Repeated calls are no-ops once Disconnected.
        if (_state.value == IrcConnectionState.Disconnected) return

        // Best-effort QUIT, written before the transport closes
        if (message == null) {
            // QUIT goes straight to sendQueue, bypassing outbound interceptors.
            sendQueue.sendAndAwait("QUIT")
        } else {
            sendQueue.sendAndAwait("QUIT :$message")
        }

        detachModules()

        // Close the transport to unblock the reader.
        transport.close()

        // Stop the liveness supervisor and reset subsystems for the next session.
        pingSupervisor?.stop()
        pingSupervisor = null
        // Subsystems are reset before state becomes Disconnected, so a connect gated on that state
        // finds CAP and SASL already cleared.
        capNegotiator.reset()
        sasl.reset()
        // The closed transport ends the reader, which flips the state to Disconnected itself.
        readerJob?.join()
        _registrationState.value = RegistrationState.Idle
        _state.value = IrcConnectionState.Disconnected
        // Disconnected is announced only after every reset above.
        _lifecycle.tryEmit(IrcLifecycleEvent.Disconnected)
    }

    /**
     * Fire onDetach callbacks in registration order, then cancel the work each module launched in
     * its scope; the scope itself stays usable for the next attach. A failing onDetach does not
     * stop the others.
     */
    private suspend fun detachModules() {
        // Interceptors are cleared before onDetach, so no interceptor runs for a module being
        // detached. Each module's work is cancelled even when its onDetach throws.
        interceptors = emptyList()
        modules.forEach { rm ->
            runCatching { rm.module.onDetach() }
            rm.scope.coroutineContext.cancelChildren()
        }
        modulesAttached = false
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Nick-in-use collision handling
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * React to a nick-in-use reply during registration. Generates the next
     * candidate via [IrcClientConfig.nickCollisionPolicy], updates
     * [currentNick], and re-sends `NICK`.
     *
     * No-op once registration is complete (post-registration 433 belongs
     * to modules). Emits [IrcClientError.ProtocolError] if
     * [IrcClientConfig.nickCollisionMaxAttempts] is exhausted.
     */
    private suspend fun handleNickInUse() {
        // Once registered, a NICK collision is a module concern, not a core retry.
        if (_registrationState.value == RegistrationState.Registered) return
        // Opt-out: listener becomes a no-op; 433 flows to modules / reader only.
        if (config.nickCollisionMaxAttempts == 0) return

        // Post-increment: attempt is the count before this call. With nickCollisionMaxAttempts =
        // 3, the first three collisions use attempts 0, 1 and 2, and the fourth emits the error.
        // The counter keeps growing, so every later collision in the same connection emits the
        // error again.
        val attempt = nickCollisionAttempt++
        if (attempt >= config.nickCollisionMaxAttempts) {
            // With BufferOverflow.SUSPEND this waits while a subscriber is 64 errors behind. With
            // no subscribers the error is dropped and emit returns at once.
            _errors.emit(
                IrcClientError.ProtocolError(
                    "Nick collision: exceeded max attempts (${config.nickCollisionMaxAttempts})",
                ),
            )
            return
        }

        // Candidates always derive from config.nick and the attempt index, never from the previous
        // candidate.
        val next = config.nickCollisionPolicy.nextNick(config.nick, attempt)
        _currentNick.value = next
        sendRawThroughPipeline("NICK $next")
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  High-level command helpers (delegates to sendRawThroughPipeline)
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Join a channel.
     *
     * @param channel the channel name including sigil, e.g. `#kotlin`
     * @param key optional channel key
     */
    suspend fun join(channel: String, key: String? = null) {
        commands.join(channel = channel, key = key)
    }

    /**
     * Leave a channel.
     *
     * @param channel the channel name including sigil
     * @param message optional part message
     */
    suspend fun part(channel: String, message: String? = null) {
        commands.part(channel = channel, message = message)
    }

    /**
     * Send a PRIVMSG to a channel or user.
     * May suspend on the outbound queue.
     */
    suspend fun privmsg(target: String, text: String) {
        commands.privmsg(target = target, text = text)
    }

    /**
     * Send a NOTICE to a channel or user.
     * May suspend on the outbound queue.
     */
    suspend fun notice(target: String, text: String) {
        commands.notice(target = target, text = text)
    }

    /**
     * Send a NICK command directly (outside the collision policy).
     * May suspend on the outbound queue.
     */
    suspend fun nick(newNick: String) {
        commands.nick(newNick = newNick)
    }

    /**
     * Suspend until the IRC registration handshake completes (RPL_WELCOME) or fails.
     *
     * Wraps the boilerplate:
     *
     * ```
     * client.registrationState
     *     .filter { it == Registered || it == Failed }
     *     .first()
     * ```
     *
     * @param timeout maximum time to wait; defaults to 15 s.
     *   The internal [withTimeout] throws [kotlinx.coroutines.TimeoutCancellationException]
     *   on expiry.
     * @throws IllegalStateException if registration fails
     */
    suspend fun awaitRegistered(timeout: Duration = 15.seconds) {
        // Because registrationState is a StateFlow, first() returns at once when the state is
        // already Registered or Failed.
        val reached = withTimeout(timeout) {
            RegistrationFilterFlow(registrationState).first()
        }
        // The state first() matched decides, not a later one such as Idle after a disconnect.
        check(reached != RegistrationState.Failed) {
            "Registration failed"
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Module support
    // ══════════════════════════════════════════════════════════════════════════

    /** Negotiated CAP set; live alias into [CapNegotiator.negotiatedCaps]. */
    val negotiatedCaps: StateFlow<Set<String>> = capNegotiator.negotiatedCaps

    /**
     * Interceptor modules registered via [registerModule].
     * Cached at [connect] time so the pipelines can iterate
     * without type-checking every frame.
     */
    private var interceptors: List<IrcInterceptorModule> = emptyList()

    /** Surfaces failed registrations on the lifecycle stream; launched only on a caller-supplied scope. */
    private val registrationWatcher: Job? = scope?.launch {
        // Like the forwarder, this runs only with a caller-supplied scope. StateFlow skips equal
        // consecutive values, so staying in Failed yields one ConnectAttemptFailed, not repeated
        // ones.
        registrationState.collect { current ->
            if (current == RegistrationState.Failed) {
                _lifecycle.tryEmit(
                    IrcLifecycleEvent.ConnectAttemptFailed(
                        reason = "Registration failed",
                    ),
                )
            }
        }
    }

    /**
     * Announces [IrcLifecycleEvent.Registered] and stops the liveness supervisor once the
     * connection drops. Both run on the client scope, whoever supplied it, unconfined so that
     * each event is handled as it is emitted.
     */
    init {
        this.scope.launch(Dispatchers.Unconfined) {
            registrationState.collect(RegistrationWatcherCollector(this@IrcClient))
        }
        this.scope.launch(Dispatchers.Unconfined) { lifecycle.collect(PingStopCollector(this@IrcClient)) }
    }

    /**
     * The internal [IrcClientControl] facade exposed to [IrcModule]s
     * via [IrcModuleContext.control].
     */
    @InternalKircApi
    private val controlImpl = object : IrcClientControl {
        override suspend fun reconnect() = reconnectInternal()
        // This writes straight to the transport, skipping the send queue and the interceptor
        // chain.
        override suspend fun writeRawNow(line: String) = transport.sendLine(line)
    }

    /**
     * Internal reconnect implementation: best-effort [disconnect],
     * then [connect] again.
     */
    private suspend fun reconnectInternal() {
        // disconnect errors are ignored, while connect failures propagate to the caller. The
        // caller is usually a module coroutine that connect cancels when it detaches the modules,
        // so the work runs to its end regardless.
        withContext(NonCancellable) {
            runCatching { disconnect() }
            connect()
        }
    }

    /**
     * Apply the outbound half of the interceptor chain. Returns the
     * message to send (possibly substituted) or `null` when a module
     * suppresses the message.
     */
    private suspend fun applyOutboundInterceptors(message: IrcMessage): IrcMessage? {
        var m: IrcMessage? = message
        // forEach is inline, so return null leaves the whole function. Each interceptor receives
        // the previous one's output, and a null from the last one is returned after the loop.
        interceptors.forEach { interceptor ->
            m ?: return null
            m = interceptor.onOutbound(m!!)
        }
        return m
    }

    /**
     * Apply the inbound half of the interceptor chain. Returns `null`
     * when a module suppresses the message.
     */
    private suspend fun applyInboundInterceptors(message: IrcMessage): IrcMessage? {
        var m: IrcMessage? = message
        // Same chaining as the outbound pass: the first null stops the chain and suppresses the
        // message.
        interceptors.forEach { interceptor ->
            m ?: return null
            m = interceptor.onInbound(m!!)
        }
        return m
    }

    /**
     * Single send choke point that runs [applyOutboundInterceptors]
     * before enqueueing. Falls back to raw send for unparseable lines
     * so malformed commands still reach the server.
     */
    private suspend fun sendRawThroughPipeline(line: String) {
        // Lines that fail to parse are sent verbatim and never reach the interceptors.
        val msg = runCatching { IrcMessage.parse(line) }.getOrNull()
        if (msg == null) {
            sendQueue.send(line)
            return
        }
        // A suppressed message is dropped without any error.
        val intercepted = applyOutboundInterceptors(msg) ?: return
        // The rendered message is sent, not the caller's original text.
        sendQueue.send(intercepted.render())
    }
}
