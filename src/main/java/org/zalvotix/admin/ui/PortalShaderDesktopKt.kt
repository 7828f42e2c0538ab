package org.zalvotix.admin.ui

import org.jetbrains.skia.RuntimeEffect

/**
 * Null when no live shader can be built on this platform.
 * Any failure compiling PORTAL_SKSL yields null rather than throwing.
 */
fun createPortalShader(): PortalShader? = runCatching {
  SkiaPortal(RuntimeEffect.makeForShader(PORTAL_SKSL))
}.getOrNull()
