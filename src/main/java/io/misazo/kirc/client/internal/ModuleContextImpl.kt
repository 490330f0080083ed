/*
 * Bundles the scope, the message, event, error and lifecycle flows, the state flows and the client
 * control passed to its constructor, and hands each one to a module unchanged, with raw sending
 * delegated to a function supplied by the caller.
 */
package io.misazo.kirc.client.internal

import io.misazo.kirc.client.IrcClientError
import io.misazo.kirc.client.IrcConnectionState
import io.misazo.kirc.client.event.IrcEvent
import io.misazo.kirc.client.module.IrcClientControl
import io.misazo.kirc.client.module.IrcLifecycleEvent
import io.misazo.kirc.client.module.IrcModuleContext
import io.misazo.kirc.client.session.RegistrationState
import io.misazo.kirc.irc.IrcMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Default implementation of [IrcModuleContext], providing modules with
 * access to the message stream, event bus, and low-level send function.
 */
class ModuleContextImpl(
    override val scope: CoroutineScope,
    override val messages: Flow<IrcMessage>,
    override val events: Flow<IrcEvent>,
    override val errors: Flow<IrcClientError>,
    override val negotiatedCaps: StateFlow<Set<String>>,
    override val connectionState: StateFlow<IrcConnectionState>,
    override val registrationState: StateFlow<RegistrationState>,
    override val lifecycle: Flow<IrcLifecycleEvent>,
    override val control: IrcClientControl,
    private val sendRawFn: suspend (String) -> Unit,
) : IrcModuleContext {
    /**
     * Passes the line straight to the injected send function with no checks or formatting here, so
     * any suspension or exception from that function reaches the module that called it.
     */
    override suspend fun sendRaw(line: String) = sendRawFn(line)
}
