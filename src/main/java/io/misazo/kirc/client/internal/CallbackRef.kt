/*
 * Holds one replaceable suspend callback; invoking it runs the last one set, or nothing.
 */
package io.misazo.kirc.client.internal

import io.misazo.kirc.annotation.InternalKircApi

@InternalKircApi
class CallbackRef {
    private var cb: (suspend () -> Unit)? = null
    fun set(callback: suspend () -> Unit) { cb = callback }
    suspend operator fun invoke() { cb?.invoke() }
}
