package io.misazo.kirc.client.module

import kotlin.reflect.KClass

/**
 * Declarative requirements for loading an [IrcModule].
 *
 * ### Module ordering
 * Modules declare a [priority] integer to control attach/detach sequencing.
 *
 * Priority values may be negative to shift modules relative to the default (0).
 *
 * ### Module dependencies
 * Modules may list other module types they depend on in [requires].
 */
public data class ModuleSpec(
    /**
     * Determines the module’s attach/detach ordering.
     */
    public val priority: Int = 0,
    /**
     * Module types this module depends on.
     */
    public val requires: Set<KClass<out IrcModule>> = emptySet()
)
