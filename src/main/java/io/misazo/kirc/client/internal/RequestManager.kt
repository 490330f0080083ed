package io.misazo.kirc.client.internal

import io.misazo.kirc.irc.IrcMessage
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred

/**
 * Manages "pending requests" that wait for a specific IRC response or message.
 *
 * Each request consists of a `handle` predicate that determines if an incoming
 * message matches the request, and a [CompletableDeferred] holding its result.
 */
class RequestManager {
    /**
     * Iteration walks a snapshot. Removing inside onMessage cannot throw
     * ConcurrentModificationException, and requests registered mid-loop wait for the next message.
     */
    private val pending = CopyOnWriteArrayList<PendingRequest<*>>()

    /**
     * Processes each incoming IRC message and attempts to match it to a pending request.
     * Matched requests are removed from the list.
     *
     * @param msg The incoming IRC message to analyze.
     */
    fun onMessage(msg: IrcMessage) {
        // One message can satisfy several requests. Every request whose handle returns true is
        // removed.
        for (req in pending) {
            if (req.tryHandle(msg)) {
                // PendingRequest does not override equals, so this removes by identity.
                pending.remove(req)
            }
        }
    }

    /**
     * Registers a new pending request for future completion.
     *
     * @param request The fully constructed [PendingRequest].
     */
    fun <T> register(request: PendingRequest<T>) {
        // This class drops a request only when its handle returns true. Completing result is left
        // to the handle predicate.
        pending.add(request)
    }

    /**
     * Represents a single awaited IRC response or event.
     *
     * @param handle Function that checks whether an incoming [IrcMessage] matches this request.
     * @param result The [CompletableDeferred] for this request's result.
     */
    class PendingRequest<T>(
        private val handle: (IrcMessage) -> Boolean,
        val result: CompletableDeferred<T>
    ) {
        /**
         * Attempts to handle the given message.
         *
         * @param msg The incoming message.
         * @return the result of [handle]; `true` removes this request from the pending list.
         */
        fun tryHandle(msg: IrcMessage): Boolean = handle(msg)
    }
}
