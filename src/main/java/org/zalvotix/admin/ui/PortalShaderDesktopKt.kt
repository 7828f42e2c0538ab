package org.zalvotix.admin.ui

import org.jetbrains.skia.RuntimeEffect

/**
 * Any failure compiling PORTAL_SKSL yields null rather than throwing.
 */
actual fun createPortalShader(): PortalShader? = runCatching {
  SkiaPortal(RuntimeEffect.makeForShader(PORTAL_SKSL))
}.getOrNull()
