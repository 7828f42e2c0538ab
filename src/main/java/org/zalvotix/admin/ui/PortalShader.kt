package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Live portal renderer: draws the portal shader (see PortalShaderKt) for a given spec.
 */
interface PortalShader {
  fun draw(scope: DrawScope, spec: PortalSpec, time: Float, warp: Float)
}
