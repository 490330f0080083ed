package io.misazo.kirc.annotation

import kotlin.RequiresOptIn

/**
 * Marks declarations that are **internal** to the KIRC transport library and must not be used by
 * third parties. Using any KIRC API annotated with this annotation triggers a compilation error
 * unless the call site is opted in with `@OptIn(InternalKircApi::class)`.
 */
@RequiresOptIn(
  level = RequiresOptIn.Level.ERROR,
)
/**
 * Runtime retention keeps the marker readable through reflection; the opt-in check itself happens
 * at compile time.
 */
@Retention(AnnotationRetention.RUNTIME)
public annotation class InternalKircApi
