/*
 * Builds a set of named vector illustrations that share one 320 by 180 coordinate grid and take
 * their colours from the palette that is current when they are read. Each public property is a
 * getter that calls scene with a name and a drawing block. scene reads Look.palette, builds a key
 * from the name and both colours, and returns a cached ImageVector or runs the block against a
 * fresh Scene to make one. Inside a block, p appends one stroked (and optionally filled) path and
 * rot wraps paths in a rotated group. Paths are painted in call order, so later calls draw on top
 * of earlier ones.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Resolution-free scene art, drawn as vector [ImageVector]s on a 320×180
 * viewport so it scales to any screen density without a raster. Every scene
 * takes its colours from the ACTIVE palette: strokes and fills use the current
 * accent, or the secondary art colour where a path asks for it. [scene] caches
 * one [ImageVector] per (scene, palette).
 */
object TopicArt {

    /**
     * Keyed by scene name plus the accent and second colour values, so one scene can have several
     * entries, one per palette it has been drawn with. Nothing is ever removed from the map.
     */
    private val cache = HashMap<String, ImageVector>()

    /** Scene builder handed to [scene]. [accent] / [second] are the live palette colours. */
    class Scene(val b: ImageVector.Builder, val accent: Color, val second: Color) {

        /**
         * One vector element. [fillAlpha] > 0f fills (in accent by default);
         * the path is always stroked with [strokeAlpha] (in accent by default).
         * [flags]: bit0 = fill in the SECONDARY colour, bit1 = stroke in the
         * SECONDARY colour.
         */
        fun p(d: String, fillAlpha: Float, strokeAlpha: Float, width: Float, flags: Int = 0) {
            // The fill is null when fillAlpha is zero or negative, so no fill is painted at all.
            // Only strokes with a positive alpha and width show. Example: flags = 3 sets both
            // bits, so fill and stroke both use second, while flags = 2 keeps the accent fill but
            // strokes in second.
            b.addPath(
                pathData = addPathNodes(d),
                fill = if (fillAlpha > 0f) SolidColor(if (flags and 1 != 0) second else accent) else null,
                fillAlpha = fillAlpha,
                stroke = SolidColor(if (flags and 2 != 0) second else accent),
                strokeAlpha = strokeAlpha,
                strokeLineWidth = width,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }

        /** Rotate the paths drawn inside [body] by [deg] around ([cx], [cy]). */
        fun rot(deg: Float, cx: Float, cy: Float, body: () -> Unit) {
            // Opens a group on the builder; every addPath made before the matching clearGroup
            // becomes a child of it and turns with it.
            b.addGroup(rotate = deg, pivotX = cx, pivotY = cy)
            // body must call p, or nest another rot, on this same Scene for its paths to land
            // inside the group.
            body()
            // Closes the group so paths added after rot returns are drawn unrotated again; nested
            // rot calls close in reverse order of opening.
            b.clearGroup()
        }
    }

    /**
     * Every read of a scene property comes through here, because the properties are getters, not
     * stored values.
     */
    internal fun scene(name: String, draw: Scene.() -> Unit): ImageVector {
        // The palette is read on each call, so a palette change takes effect the next time a
        // property is read, without clearing anything.
        val p = Look.palette
        // Color.value is the packed colour, so any change to either colour gives a new key.
        // Example: the same accent with a different artSecond builds "server" again, even though
        // no shown scene asks for the second colour.
        val key = "$name|${p.accent.value}|${p.artSecond.value}"
        // The build block runs only when the key is missing; on a hit the stored ImageVector is
        // returned as is.
        return cache.getOrPut(key) {
            // The default size is 320 by 180 dp over a 320 by 180 viewport, so one path unit is
            // one dp at the default size and scales evenly when drawn larger or smaller.
            val s = Scene(ImageVector.Builder(name, 320.dp, 180.dp, 320f, 180f), p.accent, p.artSecond)
            // Runs the block with the new Scene as receiver, so its p and rot calls go into this
            // builder and its colours.
            s.draw()
            s.b.build()
        }
    }

    // ---- the scenes ----

    /** Three stacked server units inside a rack outline, the middle one filled strongest. */
    val server: ImageVector get() = scene("server") {
        // Rack outline drawn as a rounded rectangle: start at (148,26), run right to 294, then a
        // radius-12 arc to (306,38). The result spans x 136 to 306 and y 26 to 154.
        p("M148 26h146a12 12 0 0 1 12 12v104a12 12 0 0 1 -12 12h-146a12 12 0 0 1 -12 -12v-104a12 12 0 0 1 12 -12z", 0.08f, 0.5f, 2f)
        p("M154 40h122a6 6 0 0 1 6 6v16a6 6 0 0 1 -6 6h-122a6 6 0 0 1 -6 -6v-16a6 6 0 0 1 6 -6z", 0.14f, 1f, 2f)
        // The arc pair "a3 3 0 1 0 6 0a3 3 0 1 0 -6 0" traces a full circle, so this dot is
        // centred 3 units right of the move point, at (270,54). Every dot and knob below uses the
        // same two-arc pattern.
        p("M267 54a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.9f, 1f, 2f); p("M160 54h40", 0f, 0.5f, 2f)
        // The middle unit sits 2 units further right than the others and has the strongest fill
        // (0.30 against 0.14).
        p("M156 78h136a6 6 0 0 1 6 6v16a6 6 0 0 1 -6 6h-136a6 6 0 0 1 -6 -6v-16a6 6 0 0 1 6 -6z", 0.30f, 1f, 2f)
        p("M283 92a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.9f, 1f, 2f); p("M162 92h40", 0f, 0.5f, 2f)
        p("M154 116h122a6 6 0 0 1 6 6v16a6 6 0 0 1 -6 6h-122a6 6 0 0 1 -6 -6v-16a6 6 0 0 1 6 -6z", 0.14f, 1f, 2f)
        p("M267 130a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.9f, 1f, 2f); p("M160 130h40", 0f, 0.5f, 2f)
    }

    /** Dial with twelve ticks and two hands on a tinted face. */
    val health: ImageVector get() = scene("health") {
        // Face circle centred on (230,90) with radius 62. The ticks and hands below all share that
        // centre.
        p("M168 90a62 62 0 1 0 124 0a62 62 0 1 0 -124 0z", 0.07f, 0.5f, 2f)
        // Each tick runs from radius 52 to radius 58, at 30 degree steps. Example: the next tick
        // starts at (230 + 52·sin30, 90 − 52·cos30) ≈ (256, 45) and ends at (259, 39.8).
        p("M230.0 38.0L230.0 32.0", 0f, 0.5f, 2f)
        p("M256.0 45.0L259.0 39.8", 0f, 0.5f, 2f)
        p("M275.0 64.0L280.2 61.0", 0f, 0.5f, 2f)
        p("M282.0 90.0L288.0 90.0", 0f, 0.5f, 2f)
        p("M275.0 116.0L280.2 119.0", 0f, 0.5f, 2f)
        p("M256.0 135.0L259.0 140.2", 0f, 0.5f, 2f)
        p("M230.0 142.0L230.0 148.0", 0f, 0.5f, 2f)
        p("M204.0 135.0L201.0 140.2", 0f, 0.5f, 2f)
        p("M185.0 116.0L179.8 119.0", 0f, 0.5f, 2f)
        p("M178.0 90.0L172.0 90.0", 0f, 0.5f, 2f)
        p("M185.0 64.0L179.8 61.0", 0f, 0.5f, 2f)
        p("M204.0 45.0L201.0 39.8", 0f, 0.5f, 2f)
        // Two hands from the centre: one straight up to y = 54 (36 units long) and one at the
        // relative offset (26,14), drawn wider at 3.
        p("M230 90V54M230 90l26 14", 0f, 1f, 3f)
        // Radius-4 hub drawn after the hands so it covers where they meet.
        p("M226 90a4 4 0 1 0 8 0a4 4 0 1 0 -8 0z", 0.9f, 1f, 2f)
    }

    /** A key: ring bow, shaft and two bits. */
    val keys: ImageVector get() = scene("keys") {
        // Bow centred on (180,90), radius 30. Its right edge at x = 210 is where the shaft starts.
        p("M150 90a30 30 0 1 0 60 0a30 30 0 1 0 -60 0z", 0.14f, 1f, 2f)
        p("M170 90a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z", 0f, 0.6f, 2f)
        // Shaft from x = 210 to 310, with bits dropping 22 units at x = 284 and 16 units at x =
        // 262.
        p("M210 90h100M284 90v22M262 90v16", 0f, 1f, 3f)
    }

    /** Wireframe sphere with a linked node graph over it. */
    val network: ImageVector get() = scene("network") {
        p("M178 90a58 58 0 1 0 116 0a58 58 0 1 0 -116 0z", 0f, 0.30f, 2f)
        // An ellipse with radii 24 by 58 inside the radius-58 sphere reads as a meridian; the
        // horizontal line below is the equator.
        p("M212 90a24 58 0 1 0 48 0a24 58 0 1 0 -48 0z", 0f, 0.30f, 2f)
        p("M178 90h116", 0f, 0.30f, 2f)
        // Each segment end matches a node centre drawn below, for example (150,44) is the centre
        // of the radius-8 circle moved to at (142,44). The nodes are painted after the edges so
        // they cover the line ends.
        p("M150 44 200 70M200 70 258 56M200 70 214 128M214 128 280 118M258 56 280 118", 0f, 0.6f, 2f)
        p("M142 44a8 8 0 1 0 16 0a8 8 0 1 0 -16 0z", 0.4f, 1f, 2f)
        p("M190 70a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z", 0.6f, 1f, 2f)
        p("M250 56a8 8 0 1 0 16 0a8 8 0 1 0 -16 0z", 0.4f, 1f, 2f)
        p("M206 128a8 8 0 1 0 16 0a8 8 0 1 0 -16 0z", 0.4f, 1f, 2f)
        p("M270 118a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z", 0.5f, 1f, 2f)
    }

    /** Bell with clapper, top knob and ringing arcs. */
    val bell: ImageVector get() = scene("bell") {
        // Bell body, with the flared rim closing along the line y = 120 from x 182 to 282.
        p("M232 30c-24 0-38 18-38 42v26l-12 22h100l-12-22V72c0-24-14-42-38-42Z", 0.16f, 1f, 2f)
        p("M218 132a14 14 0 0 0 28 0", 0f, 0.7f, 2f)
        p("M228 30a4 4 0 1 0 8 0a4 4 0 1 0 -8 0z", 0.6f, 1f, 2f)
        p("M170 50a70 70 0 0 0-12 40M294 50a70 70 0 0 1 12 40", 0f, 0.4f, 2f)
        p("M152 38a96 96 0 0 0-16 52M312 38a96 96 0 0 1 16 52", 0f, 0.25f, 2f)
    }

    /** Bento grid of 5×4 app tiles, three of them highlighted. */
    val apps: ImageVector get() = scene("apps") {
        // Each tile is 26 by 26 with radius-7 corners. Columns start every 34 units from x = 128
        // and rows every 34 units from y = 24.
        p("M135 24h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.1f, 0.35f, 2f)
        p("M169 24h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.1f, 0.35f, 2f)
        p("M203 24h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.1f, 0.35f, 2f)
        // One of three highlighted tiles, drawn with fill 0.55 and stroke 0.9 against 0.1 and 0.35
        // for the rest.
        p("M237 24h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.55f, 0.9f, 2f)
        p("M271 24h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.1f, 0.35f, 2f)
        p("M135 58h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.1f, 0.35f, 2f)
        p("M169 58h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.1f, 0.35f, 2f)
        p("M203 58h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.1f, 0.35f, 2f)
        p("M237 58h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.1f, 0.35f, 2f)
        p("M271 58h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.1f, 0.35f, 2f)
        p("M135 92h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.55f, 0.9f, 2f)
        p("M169 92h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.1f, 0.35f, 2f)
        p("M203 92h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.1f, 0.35f, 2f)
        p("M237 92h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.1f, 0.35f, 2f)
        p("M271 92h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.1f, 0.35f, 2f)
        p("M135 126h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.1f, 0.35f, 2f)
        p("M169 126h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.1f, 0.35f, 2f)
        p("M203 126h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.55f, 0.9f, 2f)
        p("M237 126h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.1f, 0.35f, 2f)
        p("M271 126h12a7 7 0 0 1 7 7v12a7 7 0 0 1 -7 7h-12a7 7 0 0 1 -7 -7v-12a7 7 0 0 1 7 -7z", 0.1f, 0.35f, 2f)
    }

    /** QR-code quadrants plus a tail of small data modules. */
    val invite: ImageVector get() = scene("invite") {
        // Three corner blocks: outer 52 by 52 squares at top-left, top-right and bottom-left, each
        // with a 24 by 24 inner square 10 units in from the outer edge.
        p("M158 30h36a8 8 0 0 1 8 8v36a8 8 0 0 1 -8 8h-36a8 8 0 0 1 -8 -8v-36a8 8 0 0 1 8 -8z", 0.12f, 1f, 2f)
        p("M168 44h16a4 4 0 0 1 4 4v16a4 4 0 0 1 -4 4h-16a4 4 0 0 1 -4 -4v-16a4 4 0 0 1 4 -4z", 0.5f, 1f, 2f)
        p("M246 30h36a8 8 0 0 1 8 8v36a8 8 0 0 1 -8 8h-36a8 8 0 0 1 -8 -8v-36a8 8 0 0 1 8 -8z", 0.12f, 1f, 2f)
        p("M256 44h16a4 4 0 0 1 4 4v16a4 4 0 0 1 -4 4h-16a4 4 0 0 1 -4 -4v-16a4 4 0 0 1 4 -4z", 0.5f, 1f, 2f)
        p("M158 118h36a8 8 0 0 1 8 8v36a8 8 0 0 1 -8 8h-36a8 8 0 0 1 -8 -8v-36a8 8 0 0 1 8 -8z", 0.12f, 1f, 2f)
        p("M168 132h16a4 4 0 0 1 4 4v16a4 4 0 0 1 -4 4h-16a4 4 0 0 1 -4 -4v-16a4 4 0 0 1 4 -4z", 0.5f, 1f, 2f)
        // The small data modules are 14 by 14 and fill the bottom-right quadrant where a fourth
        // corner block would go.
        p("M241 118h8a3 3 0 0 1 3 3v8a3 3 0 0 1 -3 3h-8a3 3 0 0 1 -3 -3v-8a3 3 0 0 1 3 -3z", 0.4f, 1f, 2f)
        p("M265 118h8a3 3 0 0 1 3 3v8a3 3 0 0 1 -3 3h-8a3 3 0 0 1 -3 -3v-8a3 3 0 0 1 3 -3z", 0.4f, 1f, 2f)
        p("M289 118h8a3 3 0 0 1 3 3v8a3 3 0 0 1 -3 3h-8a3 3 0 0 1 -3 -3v-8a3 3 0 0 1 3 -3z", 0.4f, 1f, 2f)
        p("M241 142h8a3 3 0 0 1 3 3v8a3 3 0 0 1 -3 3h-8a3 3 0 0 1 -3 -3v-8a3 3 0 0 1 3 -3z", 0.4f, 1f, 2f)
        p("M277 142h8a3 3 0 0 1 3 3v8a3 3 0 0 1 -3 3h-8a3 3 0 0 1 -3 -3v-8a3 3 0 0 1 3 -3z", 0.4f, 1f, 2f)
        p("M289 130h8a3 3 0 0 1 3 3v8a3 3 0 0 1 -3 3h-8a3 3 0 0 1 -3 -3v-8a3 3 0 0 1 3 -3z", 0.4f, 1f, 2f)
    }

    /** A filled page with a folded corner; the last rule is shorter. */
    val doc: ImageVector get() = scene("doc") {
        // The top-right corner is cut by a 36-unit diagonal from (250,24) to (286,60); the fold on
        // the next line closes that triangle.
        p("M172 24h78l36 36v96a8 8 0 0 1-8 8H172a8 8 0 0 1-8-8V32a8 8 0 0 1 8-8z", 0.10f, 0.60f, 2f)
        p("M250 24v36h36", 0f, 0.7f, 2f)
        // Three text rules; the last one is 58 long against 92 for the others.
        p("M184 84h92M184 106h92M184 128h58", 0f, 0.5f, 2f)
    }

    /** Three figures, the middle one larger and in front. */
    val people: ImageVector get() = scene("people") {
        p("M212 62a20 20 0 1 0 40 0a20 20 0 1 0 -40 0z", 0.30f, 1f, 2f)
        // Torso arc of radius 36 under the head centred at (232,62).
        p("M196 140a36 36 0 0 1 72 0", 0.14f, 1f, 2f)
        p("M156 78a14 14 0 1 0 28 0a14 14 0 1 0 -28 0z", 0.15f, 0.6f, 2f)
        p("M144 140a26 26 0 0 1 40-22", 0f, 0.6f, 2f)
        p("M280 78a14 14 0 1 0 28 0a14 14 0 1 0 -28 0z", 0.15f, 0.6f, 2f)
        p("M320 140a26 26 0 0 0-40-22", 0f, 0.6f, 2f)
    }

    /** Backup — slotted drives + a clock with a restore arrow. */
    val backup: ImageVector get() = scene("backup") {
        // Drive fills rise 0.12, 0.18, 0.26 and strokes rise 0.5, 0.6, 1 from top to bottom.
        p("M138 34h104a8 8 0 0 1 8 8v12a8 8 0 0 1 -8 8h-104a8 8 0 0 1 -8 -8v-12a8 8 0 0 1 8 -8z", 0.12f, 0.5f, 2f)
        p("M138 72h104a8 8 0 0 1 8 8v12a8 8 0 0 1 -8 8h-104a8 8 0 0 1 -8 -8v-12a8 8 0 0 1 8 -8z", 0.18f, 0.6f, 2f)
        p("M138 110h104a8 8 0 0 1 8 8v12a8 8 0 0 1 -8 8h-104a8 8 0 0 1 -8 -8v-12a8 8 0 0 1 8 -8z", 0.26f, 1f, 2f)
        p("M229 48a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.8f, 1f, 2f)
        p("M229 86a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.8f, 1f, 2f)
        p("M229 124a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.8f, 1f, 2f)
        p("M146 48h50M146 86h50M146 124h50", 0f, 0.5f, 2f)
        // Clock face centred at (268,116) with radius 30, overlapping the lower drives on purpose.
        p("M238 116a30 30 0 1 0 60 0a30 30 0 1 0 -60 0z", 0.10f, 1f, 2f)
        p("M268 98v18l12 8", 0f, 1f, 3f)
        // The restore arc runs from (243,98) to (293,104). Its arrowhead is a separate corner:
        // down 10 from (296,100), then 10 to the left.
        p("M243 98a30 30 0 0 1 50 6M296 100v10h-10", 0f, 0.8f, 2f)
    }

    /** Three rules with offset knobs. */
    val settings: ImageVector get() = scene("settings") {
        p("M140 42h170", 0f, 0.4f, 2f)
        p("M179 42a11 11 0 1 0 22 0a11 11 0 1 0 -22 0z", 0.35f, 1f, 2f)
        p("M140 82h170", 0f, 0.4f, 2f)
        p("M219 82a11 11 0 1 0 22 0a11 11 0 1 0 -22 0z", 0.35f, 1f, 2f)
        p("M140 122h170", 0f, 0.4f, 2f)
        p("M259 122a11 11 0 1 0 22 0a11 11 0 1 0 -22 0z", 0.35f, 1f, 2f)
    }

    /** The same wireframe sphere and node graph as [network]. */
    val cloud: ImageVector get() = scene("cloud") {
        p("M178 90a58 58 0 1 0 116 0a58 58 0 1 0 -116 0z", 0f, 0.30f, 2f)
        p("M212 90a24 58 0 1 0 48 0a24 58 0 1 0 -48 0z", 0f, 0.30f, 2f)
        p("M178 90h116", 0f, 0.30f, 2f)
        p("M150 44 200 70M200 70 258 56M200 70 214 128M214 128 280 118M258 56 280 118", 0f, 0.6f, 2f)
        p("M142 44a8 8 0 1 0 16 0a8 8 0 1 0 -16 0z", 0.4f, 1f, 2f)
        p("M190 70a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z", 0.6f, 1f, 2f)
        p("M250 56a8 8 0 1 0 16 0a8 8 0 1 0 -16 0z", 0.4f, 1f, 2f)
        p("M206 128a8 8 0 1 0 16 0a8 8 0 1 0 -16 0z", 0.4f, 1f, 2f)
        p("M270 118a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z", 0.5f, 1f, 2f)
    }

    /** Two filled end nodes joined by a tube with an arrow. */
    val plug: ImageVector get() = scene("plug") {
        p("M138 90a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z", 0.5f, 1f, 2f)
        p("M290 90a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z", 0.5f, 1f, 2f)
        p("M160 74h128M160 106h128", 0f, 0.6f, 2f)
        // Three half circles of radius 16 span the tube's 32-unit height, from y 74 to 106, and
        // bulge to the right.
        p("M180 74a16 16 0 0 1 0 32M220 74a16 16 0 0 1 0 32M260 74a16 16 0 0 1 0 32", 0f, 0.4f, 2f)
        // Arrow head: the relative move goes back to (222,82), then the implicit relative lines go
        // to (230,90) and on to (222,98).
        p("M200 90h30m-8-8 8 8-8 8", 0f, 1f, 3f)
    }

    /** A padlock with a keyhole. */
    val vault: ImageVector get() = scene("vault") {
        // The lock body spans x 180 to 280 and y 78 to 150. The shackle below starts and ends on
        // its top edge.
        p("M192 78h76a12 12 0 0 1 12 12v48a12 12 0 0 1 -12 12h-76a12 12 0 0 1 -12 -12v-48a12 12 0 0 1 12 -12z", 0.16f, 1f, 2f)
        // Shackle: up from (200,78) to y = 60, over a radius-30 half circle to (260,60), then back
        // down 18 units.
        p("M200 78V60a30 30 0 0 1 60 0v18", 0f, 1f, 3f)
        p("M222 108a8 8 0 1 0 16 0a8 8 0 1 0 -16 0z", 0.6f, 1f, 2f)
        p("M230 116v16", 0f, 1f, 3f)
    }

    /** A small unit linked by a curve to a taller panel. */
    val home: ImageVector get() = scene("home") {
        p("M140 86h42a8 8 0 0 1 8 8v32a8 8 0 0 1 -8 8h-42a8 8 0 0 1 -8 -8v-32a8 8 0 0 1 8 -8z", 0.14f, 0.6f, 2f)
        p("M143 110a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.8f, 1f, 2f); p("M158 110h20", 0f, 0.5f, 2f)
        p("M246 38h46a10 10 0 0 1 10 10v76a10 10 0 0 1 -10 10h-46a10 10 0 0 1 -10 -10v-76a10 10 0 0 1 10 -10z", 0.20f, 1f, 2f)
        p("M248 60h42M248 80h42M248 100h42", 0f, 0.6f, 2f)
        p("M287 116a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.9f, 1f, 2f)
        // A cubic curve from the small unit's right edge (x = 190) to the panel's left edge (x =
        // 236). The dot on the next line sits on it.
        p("M190 110c24 0 24-48 46-48", 0f, 1f, 2f)
        p("M209 86a4 4 0 1 0 8 0a4 4 0 1 0 -8 0z", 0.7f, 1f, 2f)
    }

    /** Four list rows of rising emphasis, each with a dot, a label and a trailing mark. */
    val globe: ImageVector get() = scene("globe") {
        // Row backgrounds. Fill rises 0.05 per row (0.08 to 0.23), stroke rises 0.12 per row (0.35
        // to 0.71), and label length grows 14 per row (50 to 92).
        p("M147 30h146a7 7 0 0 1 7 7v10a7 7 0 0 1 -7 7h-146a7 7 0 0 1 -7 -7v-10a7 7 0 0 1 7 -7z", 0.08f, 0.35f, 2f)
        p("M153 42a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.9f, 1f, 2f)
        p("M170 42h50", 0f, 0.5f, 2f)
        p("M270 42h14", 0f, 0.7f, 2f)
        p("M147 62h146a7 7 0 0 1 7 7v10a7 7 0 0 1 -7 7h-146a7 7 0 0 1 -7 -7v-10a7 7 0 0 1 7 -7z", 0.13f, 0.47f, 2f)
        p("M153 74a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.9f, 1f, 2f)
        p("M170 74h64", 0f, 0.5f, 2f)
        p("M270 74h14", 0f, 0.7f, 2f)
        p("M147 94h146a7 7 0 0 1 7 7v10a7 7 0 0 1 -7 7h-146a7 7 0 0 1 -7 -7v-10a7 7 0 0 1 7 -7z", 0.18f, 0.59f, 2f)
        p("M153 106a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.9f, 1f, 2f)
        p("M170 106h78", 0f, 0.5f, 2f)
        p("M270 106h14", 0f, 0.7f, 2f)
        p("M147 126h146a7 7 0 0 1 7 7v10a7 7 0 0 1 -7 7h-146a7 7 0 0 1 -7 -7v-10a7 7 0 0 1 7 -7z", 0.23f, 0.71f, 2f)
        p("M153 138a3 3 0 1 0 6 0a3 3 0 1 0 -6 0z", 0.9f, 1f, 2f)
        p("M170 138h92", 0f, 0.5f, 2f)
        p("M270 138h14", 0f, 0.7f, 2f)
    }

    /** Nested shields with a check. */
    val shield: ImageVector get() = scene("shield") {
        // The points after the first move are implicit line-to commands. The outer shield spans x
        // 176 to 288 and y 14 to 154.
        p("M232 14 288 34v44c0 36-24 62-56 76-32-14-56-40-56-76V34z", 0.06f, 0.35f, 2f)
        p("M232 38 266 50v28c0 22-14 38-34 48-20-10-34-26-34-48V50z", 0.14f, 0.6f, 2f)
        // A relative move to (215,82), then relative lines of (12,12) and (24,−26) form the check,
        // drawn widest at 4.
        p("m215 82 12 12 24-26", 0f, 1f, 4f)
    }

    /** A phone with two cards on screen and signal arcs on both sides. */
    val phone: ImageVector get() = scene("phone") {
        p("M210 16h48a14 14 0 0 1 14 14v120a14 14 0 0 1 -14 14h-48a14 14 0 0 1 -14 -14v-120a14 14 0 0 1 14 -14z", 0.10f, 1f, 2f)
        p("M222 28h24", 0f, 0.6f, 2f)
        p("M213 44h42a7 7 0 0 1 7 7v16a7 7 0 0 1 -7 7h-42a7 7 0 0 1 -7 -7v-16a7 7 0 0 1 7 -7z", 0.28f, 0.5f, 2f)
        p("M213 82h42a7 7 0 0 1 7 7v16a7 7 0 0 1 -7 7h-42a7 7 0 0 1 -7 -7v-16a7 7 0 0 1 7 -7z", 0.16f, 0.4f, 2f)
        p("M228 140a6 6 0 1 0 12 0a6 6 0 1 0 -12 0z", 0f, 0.6f, 2f)
        // Both arc pairs are mirrored about x = 234, the phone's centre line, and have radii 30
        // and 50.
        p("M290 70a30 30 0 0 1 0 40M302 56a50 50 0 0 1 0 68", 0f, 0.5f, 2f)
        p("M178 70a30 30 0 0 0 0 40M166 56a50 50 0 0 0 0 68", 0f, 0.5f, 2f)
    }

    /** Layered stack: a filled top sheet over two outlined layers. */
    val add: ImageVector get() = scene("add") {
        // Top sheet as a diamond centred on x = 230. The two chevrons below repeat its lower edges
        // 24 units apart, each fainter.
        p("M230 36 304 66l-74 30-74-30z", 0.22f, 1f, 2f)
        p("m156 90 74 30 74-30", 0f, 0.7f, 2f)
        p("m156 114 74 30 74-30", 0f, 0.45f, 2f)
    }

    /** Launch: blocks step up a stair line to a target node. */
    val start: ImageVector get() = scene("start") {
        // The stair line steps up 30 every 70 units and ends under the target. Each block below
        // sits on one tread, with fill rising 0.14, 0.2, 0.28.
        p("M20 150h70v-30h70v-30h70v-30h50", 0f, 0.5f, 2f)
        p("M26 120h58a6 6 0 0 1 6 6v18a6 6 0 0 1 -6 6h-58a6 6 0 0 1 -6 -6v-18a6 6 0 0 1 6 -6z", 0.14f, 1f, 2f)
        p("M96 90h58a6 6 0 0 1 6 6v18a6 6 0 0 1 -6 6h-58a6 6 0 0 1 -6 -6v-18a6 6 0 0 1 6 -6z", 0.2f, 1f, 2f)
        p("M166 60h58a6 6 0 0 1 6 6v18a6 6 0 0 1 -6 6h-58a6 6 0 0 1 -6 -6v-18a6 6 0 0 1 6 -6z", 0.28f, 1f, 2f)
        // target node with crosshair ticks
        p("M261 44a7 7 0 1 0 14 0a7 7 0 1 0 -14 0z", 0.5f, 1f, 2f)
        // Crosshair ticks of 10 units each, placed 12 units from the target centre at (268,44).
        p("M268 22v10M268 56v10M246 44h10M280 44h10", 0f, 0.7f, 2f)
    }

}
