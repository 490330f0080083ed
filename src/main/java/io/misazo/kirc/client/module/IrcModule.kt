package io.misazo.kirc.client.module

/**
 * Asynchronous lifecycle interface for client-side IRC modules.
 *
 * IRC modules observe and/or interact with the live [IrcClient] connection.
 *
 * ### Concurrency model
 * All module callbacks are `suspend` functions. If your module starts background work
 * (collectors, timers, polling loops), launch it on the [CoroutineScope] provided by
 * [IrcModuleContext].
 *
 * ### Execution scope
 * - `onAttach` should quickly start any required coroutines and return.
 * - `onDetach` should cancel any coroutines it started and release resources.
 *
 * @see IrcModuleContext
 */
public interface IrcModule {
    /**
     * Called when the module is attached to a started [IrcClient].
     *
     * Implementations may subscribe to message flows and/or start background coroutines.
     *
     * @param context A handle to [IrcClient] APIs that modules are allowed to use.
     */
    public suspend fun onAttach(context: IrcModuleContext)

    /**
     * Called when the module is detached from the [IrcClient].
     *
     * Implementations should cancel any coroutines started in [onAttach] and release
     * any resources held by the module.
     */
    public suspend fun onDetach()
}
