/*
 * Paints a portal effect by loading per-frame values into a Skia runtime shader, then filling the
 * whole draw scope with it. Each draw sets all nine uniforms before making the shader.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.asComposeShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.DrawScope
import org.jetbrains.skia.RuntimeEffect
import org.jetbrains.skia.RuntimeShaderBuilder

/**
 * The portal on a Skia runtime effect; its uniforms are set by name and the
 * shader fills the whole draw area.
 */
class SkiaPortal(effect: RuntimeEffect) : PortalShader {
    /**
     * Reused across draws; each call overwrites every uniform, so no earlier frame's values leak
     * through.
     */
    private val builder = RuntimeShaderBuilder(effect)

    override fun draw(
        scope: DrawScope,
        spec: PortalSpec,
        time: Float,
        warp: Float,
    ) {
        builder.uniform("uRes", scope.size.width, scope.size.height)
        builder.uniform("uTime", time)
        builder.uniform("uWarp", warp)
        // Colors go in as red, green and blue only; alpha is not passed.
        builder.uniform("uAcc", spec.acc.red, spec.acc.green, spec.acc.blue)
        builder.uniform("uAcc2", spec.acc2.red, spec.acc2.green, spec.acc2.blue)
        builder.uniform("uMode", spec.mode)
        builder.uniform("uSpeed", spec.speed)
        builder.uniform("uBg0", spec.bg0.red, spec.bg0.green, spec.bg0.blue)
        builder.uniform("uBg1", spec.bg1.red, spec.bg1.green, spec.bg1.blue)
        scope.drawRect(brush = ShaderBrush(builder.makeShader().asComposeShader()))
    }
}
