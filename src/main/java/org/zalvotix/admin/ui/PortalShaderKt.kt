/*
 * Renders the portal in two ways: PORTAL_SKSL is the source of a Skia runtime shader for live
 * frames, and drawPortalStill approximates the same look with radial gradients. Both take a
 * PortalSpec, a time and a warp level. Both fade the picture toward white once warp passes 0.74.
 * The caller supplies resolution, time and warp as uRes, uTime and uWarp, and the spec fields as
 * the other uniforms.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.max
import kotlin.math.sin

/**
 * Each pixel is centred and scaled by the shorter side, then shrunk by 1 + 12·warp and stretched
 * into an ellipse by RAD, and its angle is twisted more near the centre. fb3 sums three octaves of
 * noise that repeats in x, weighted 0.55 + 0.275 + 0.1375 = 0.9625 (hence the divide, which keeps
 * the result in 0..1), so the beams wrap around the circle without a seam. A uMode of 1 blends
 * uAcc into uAcc2 moving outward, and a uMode above 3.5 uses a rotating angular wave; any other
 * value shows uAcc alone.
 */
const val PORTAL_SKSL = """
uniform float2 uRes;
uniform float uTime;
uniform float uWarp;
uniform float3 uAcc;
uniform float3 uAcc2;
uniform float uMode;
uniform float uSpeed;
uniform float3 uBg0;
uniform float3 uBg1;

const float TAU = 6.28318530718;
const float DENS = 2.0;
const float STREAK = 3.0;
const float THIN = 16.0;
const float WIND = 5.0;
const float GLOW = 0.55;
const float DIM = 0.65;
const float2 RAD = float2(1.0, 0.88);
const float3 HI = float3(1.0, 1.0, 1.0);

float hash(float2 p) {
  p = fract(p * float2(123.34, 456.21));
  p += dot(p, p + 45.32);
  return fract(p.x * p.y);
}

float gmod(float x, float y) { return x - y * floor(x / y); }

float pnoise(float2 p, float per) {
  float2 i = floor(p);
  float2 f = fract(p);
  float2 u = f * f * (3.0 - 2.0 * f);
  float x0 = gmod(i.x, per);
  float x1 = gmod(i.x + 1.0, per);
  float a = hash(float2(x0, i.y));
  float b = hash(float2(x1, i.y));
  float c = hash(float2(x0, i.y + 1.0));
  float d = hash(float2(x1, i.y + 1.0));
  return mix(mix(a, b, u.x), mix(c, d, u.x), u.y);
}

float fb3(float2 p, float per) {
  float v = 0.0;
  float amp = 0.55;
  for (int i = 0; i < 3; i++) {
    v += amp * pnoise(p, per);
    p *= 2.0;
    per *= 2.0;
    amp *= 0.5;
  }
  return v / 0.9625;
}

float beam(float ang, float rad, float per, float freq, float thin) {
  float n = fb3(float2(ang, rad * freq), per);
  float ridge = 1.0 - abs(n * 2.0 - 1.0);
  return pow(clamp(ridge, 0.0, 1.0), thin);
}

half4 main(float2 fragCoord) {
  float2 p = (float2(fragCoord.x, uRes.y - fragCoord.y) - 0.5 * uRes) / min(uRes.x, uRes.y);
  p /= (1.0 + uWarp * 12.0);

  float2 e = p / RAD;
  float re = length(e);
  float a = atan(e.y, e.x);

  float aa = a + gmod(uTime * uSpeed * 0.11 + WIND / (re * 1.2 + 0.34), TAU);
  float ang = (aa / TAU) * DENS;
  float rad = log(re + 0.12) - uTime * 0.014 * uSpeed;

  float b1 = beam(ang,              rad,                      DENS,       STREAK,       THIN);
  float b2 = beam(ang * 2.0 + 3.1,  rad * 1.6 - uTime * 0.01, DENS * 2.0, STREAK * 0.72, THIN * 1.35);
  float b3 = beam(ang * 4.0 + 11.7, rad * 2.3 + uTime * 0.008, DENS * 4.0, STREAK * 0.5,  THIN * 1.8);
  float light = b1 * 1.00 + b2 * 0.62 + b3 * 0.38;

  float inside = 1.0 - smoothstep(0.90, 1.0, re);

  float radiance = exp(-re * re * 1.35);
  float3 bg = mix(uBg0, uBg1, radiance);
  float3 base = bg * (0.80 + 0.65 * radiance);

  float e1 = light * inside * GLOW * (0.50 + 0.55 * radiance) * DIM;
  float e2 = pow(light, 3.0) * inside * 0.30 * (0.25 + 0.6 * radiance) * DIM;
  float ct = re / 0.14;
  float e3 = exp(-ct * ct) * 0.45 * DIM;
  float ot = (re - 1.04) / 0.30;
  float e5 = exp(-ot * ot) * light * 0.5 * DIM;

  float w = 0.0;
  if (uMode > 0.5 && uMode < 1.5) w = smoothstep(0.08, 0.95, re);
  else if (uMode > 3.5) w = 0.5 + 0.5 * sin(aa * 1.0 + re * 6.0 - uTime * 0.4);
  float3 A = mix(uAcc, uAcc2, clamp(w, 0.0, 1.0));
  float3 beamCol = mix(A, HI, 0.30);
  float3 col = base + beamCol * e1 + HI * e2 + mix(uAcc, HI, 0.8) * e3 + A * e5;

  col += uAcc * uWarp * 0.5;
  col = mix(col, mix(HI, uAcc, 0.10), smoothstep(0.74, 1.0, uWarp));
  return half4(half3(col), 1.0);
}
"""

/** Gradient-only stand-in for the shader: background, breathing glow, and a white fade at deep warp. */
fun drawPortalStill(s: DrawScope, spec: PortalSpec, time: Float, warp: Float) {
  with(s) {
    val w = size.width
    val h = size.height
    val c = Offset(w / 2f, h / 2f)
    // 0.75 of the longer side is more than the half-diagonal, which is at most 0.707 of it, so the
    // gradients reach every corner.
    val r = max(w, h) * 0.75f
    val z = warp.coerceIn(0f, 1f)
    // bg1 sits at the centre and bg0 at the rim, as in the shader, which mixes toward uBg1 where
    // radiance peaks at the centre.
    drawRect(Brush.radialGradient(listOf(spec.bg1, spec.bg0), c, r))
    // Mode 0 uses the first accent twice, which matches the shader, where mode 0 leaves the blend
    // weight at zero.
    val second = if (spec.mode == 0f) spec.acc else spec.acc2
    // Pulses the glow radius by ±3%, one cycle every 2π/0.6 ≈ 10.5 time units.
    val breathe = 1f + 0.03f * sin(time * 0.6f)
    // The glow radius grows with warp, from 0.285·r at z = 0 to 1.9·r at z = 1.
    drawRect(
      Brush.radialGradient(
        listOf(
          Color.White.copy(alpha = 0.55f),
          spec.acc.copy(alpha = 0.6f),
          second.copy(alpha = 0.32f),
          Color.Transparent,
        ),
        c,
        r * (0.15f + 0.85f * z) * 1.9f * breathe,
      )
    )
    drawRect(Brush.radialGradient(listOf(second.copy(alpha = 0.22f), Color.Transparent), c, r * 0.95f))
    if (z > 0.74f) {
      // Uses the same 0.74 threshold as the shader. For example, z = 0.87 gives alpha 0.13/0.26 =
      // 0.5, and z = 1 gives full white.
      drawRect(Color.White.copy(alpha = ((z - 0.74f) / 0.26f).coerceIn(0f, 1f)))
    }
  }
}
