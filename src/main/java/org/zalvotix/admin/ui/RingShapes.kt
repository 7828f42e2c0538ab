package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Unit-circle outlines of the N rings. */
internal object RingShapes {
    const val N = 20
    private const val STEP = 6

    /**
     * Linear congruential generator on Long, giving values in [0, 1) in steps of 0.0001. A fresh
     * one per points() call makes each ring's outline the same on every call, so ring() and
     * RingMesh agree.
     */
    private val rnd = { s: Int ->
        var x = s * 2654435761 + 12345
        { x = (x * 1103515245 + 12345) and 0x7fffffff; (x % 10000) / 10000f }
    }

    /** Radius of a noisy unit circle at [deg] (jitter 2.2 / 1.4 / 1.2 over 60 units). */
    private fun radius(k: Int, r: () -> Float, deg: Int): Float {
        val a = deg * PI.toFloat() / 180f
        // The jitter adds up to at most 4.2/60 = 0.07, so the radius stays within 0.93–1.07.
        return 1f + (2.2f * sin(a * 3 + k) + 1.4f * sin(a * 5 + k * 0.7f) +
                1.2f * (r() - 0.5f)) / 60f
    }

    /** FloatArray [x,y, x,y, ...]: a closed loop for TUNNEL, otherwise an open arch on two legs. */
    fun points(k: Int, kind: RingKind): FloatArray {
        val r = rnd(k + 1)
        val out = ArrayList<Float>()
        if (kind == RingKind.TUNNEL) {
            for (deg in 0 until 360 step STEP) {
                val a = deg * PI.toFloat() / 180f
                val rr = radius(k, r, deg)
                out.add(cos(a) * rr); out.add(sin(a) * rr)
            }
        } else {
            // a leg at each end of the arch
            val legs = 4f
            out.add(-radius(k, r, 180)); out.add(legs)
            // 180..360 is inclusive, giving 31 arch points, 33 with the legs; deg % 360 passes 0
            // instead of 360.
            for (deg in 180..360 step STEP) {
                val a = deg * PI.toFloat() / 180f
                val rr = radius(k, r, deg % 360)
                out.add(cos(a) * rr); out.add(sin(a) * rr)
            }
            out.add(radius(k, r, 0)); out.add(legs)
        }
        return out.toFloatArray()
    }

    /** points as a path, moveTo + lineTo (+ close for TUNNEL). */
    fun ring(k: Int, kind: RingKind): Path {
        val v = points(k, kind)
        val path = Path()
        for (i in 0 until v.size / 2) {
            if (i == 0) path.moveTo(v[0], v[1]) else path.lineTo(v[i * 2], v[i * 2 + 1])
        }
        if (kind == RingKind.TUNNEL) path.close()
        return path
    }
}
