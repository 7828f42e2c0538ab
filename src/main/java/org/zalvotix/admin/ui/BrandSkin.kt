package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Repaints the app's frames with a brand supplied as files (skin.json and the pictures and fonts it
 * names).
 *
 * A brand says how each frame looks as a picture from the brand's art folder, cut along its edges so
 * it keeps those edges when the frame is any size.
 *
 * A frame the file does not mention keeps the look it has always had. Only a file that is not a JSON
 * object at all is refused.
 */
object BrandSkin {

    /** Every key skin.json may have. */
    val KEYS: List<String>
        get() = listOf(
            "container", "containerBody", "containerBlur", "row", "rowHover", "rowWarn", "rowError", "chip", "chipHover",
            "backdrop", "backdropDim",
            "buttonPrimary", "buttonSecondary",
            "tab", "tabSelected", "header",
            "fontBody", "fontTitle", "titleAccent",
            "rowSelected", "backdropMotion", "layout"
        )

    /** Keys whose value is a sliced picture. */
    private val ART_KEYS: Set<String>
        get() = setOf(
            "container", "row", "rowHover", "rowWarn", "rowError", "chip", "chipHover",
            "buttonPrimary", "buttonSecondary", "tab", "tabSelected", "header", "rowSelected"
        )

    /** Frames that show text: their art may also give a text colour. */
    private val TEXT_KEYS: Set<String>
        get() = setOf("buttonPrimary", "buttonSecondary", "tab", "tabSelected")

    /** The skin in use; setting it drops the cached assets and moves [rev] on. */
    var current: SkinData? = parse("")
        set(v) {
            // A skin with nothing usable is stored as null, so readers see either null or a skin
            // that repaints something.
            field = v?.takeUnless { it.isEmpty }
            // Cached pictures and fonts belong to the old skin. Anything keyed on rev reloads
            // after this.
            SkinAssets.clear()
            rev++
        }

    /** A number that moves every time [current] is set. */
    var rev = 0
        /**
         * Only the setter of current moves rev.
         */
        private set

    /**
     * Reads the brand's description without ever refusing what it does not recognise: an unknown
     * frame, a picture whose shape we cannot place or a colour we do not know simply do not repaint
     * anything, instead of failing the whole brand. Null when nothing usable is left.
     */
    fun parse(json: String): SkinData? {
        if (json.isBlank()) return null
        // A JSON array or number fails the cast inside runCatching and gives null, the same as
        // text that does not parse.
        val o = runCatching { Json.parseToJsonElement(json) as JsonObject }.getOrNull() ?: return null
        fun art(k: String) = (o[k] as? JsonObject)?.let { artOf(it, k in TEXT_KEYS) }
        fun font(k: String) = (o[k] as? JsonObject)?.let { f -> str(f["regular"])?.let { SkinFont(it, str(f["semibold"]), str(f["bold"])) } }
        // A number from 0 to max; 0 when it is missing or out of range.
        fun num(k: String, max: Float) = (o[k] as? JsonPrimitive)?.doubleOrNull?.toFloat()?.takeIf { it in 0f..max } ?: 0f

        // Unreadable colours are dropped first, and then 2 or 3 must be left. ["#ffffff",
        // "#000000", "x"] keeps two, but fewer than two gives an empty list.
        val title = (o["titleAccent"] as? JsonArray)
            ?.mapNotNull { colour(str(it)) }
            ?.takeIf { it.size == 2 || it.size == 3 }
            .orEmpty()

        val skin = SkinData(
            container = art("container"),
            containerBody = colour(str(o["containerBody"])),
            containerBlur = num("containerBlur", 8f),
            row = art("row"),
            rowHover = art("rowHover"),
            rowWarn = art("rowWarn"),
            rowError = art("rowError"),
            chip = art("chip"),
            chipHover = art("chipHover"),
            backdrop = str(o["backdrop"])?.takeIf { safePath(it, "art/") },
            backdropDim = num("backdropDim", 1f),
            buttonPrimary = art("buttonPrimary"),
            buttonSecondary = art("buttonSecondary"),
            tab = art("tab"),
            tabSelected = art("tabSelected"),
            header = art("header"),
            fontBody = font("fontBody"),
            fontTitle = font("fontTitle"),
            titleAccent = title,
            rowSelected = art("rowSelected"),
            backdropMotion = (o["backdropMotion"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: true,
            layout = layoutOf(o["layout"] as? JsonObject),
        )
        return skin.takeUnless { it.isEmpty }
    }

    /** Where each component goes; an unknown or missing choice falls back to the first allowed one. */
    private fun layoutOf(o: JsonObject?): SkinLayout {
        if (o == null) return SkinLayout()
        // With no layout object, or a bad value, the first allowed choice is used for that
        // component.
        fun v(k: String) = str(o[k])?.takeIf { it in SkinLayout.VALUES.getValue(k) } ?: SkinLayout.VALUES.getValue(k).first()
        return SkinLayout(v("nav"), v("dashboard"), v("pageHeader"), v("serverPage"))
    }

    /**
     * Only JSON strings count. The number 5 or true is not read as text.
     */
    private fun str(e: JsonElement?) = (e as? JsonPrimitive)?.takeIf { it.isString }?.content

    // "#rrggbb" (solid) or "#rrggbbaa" (with the see-through part written at the end, the way CSS
    // does it), so the colour behind a frame can itself be see-through. Only what is well formed.
    fun colour(s: String?): Color? {
        // The whole string must match, so the short "#rgb" form and names like "red" give null.
        if (s == null || !Regex("""#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?""").matches(s)) return null
        val v = s.substring(1).toLong(16)
        // For "#rrggbbaa", v is 0xRRGGBBAA, so the low byte moves to the top as alpha and the rest
        // shifts down: "#0b1220cc" gives 0xCC0B1220. For "#rrggbb", alpha is forced to FF.
        return if (s.length == 7) Color(0xFF000000L or v) else Color(((v and 0xFF) shl 24) or (v ushr 8))
    }

    /**
     * The path must sit under the folder, with something after the folder name ("art/" alone
     * fails), and must not climb out with ".." or use backslashes.
     */
    private fun safePath(p: String, under: String) =
        p.startsWith(under) && ".." !in p && '\\' !in p && p.length > under.length

    /**
     * One number sets all four edges. Two are [top and bottom, left and right]. Four are [top,
     * right, bottom, left]. Three, or any non-number in the list, gives null.
     */
    private fun edges(e: JsonElement?): Edges? = when (e) {
        is JsonPrimitive -> e.doubleOrNull?.toFloat()?.let { Edges.all(it) }
        is JsonArray -> e.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull?.toFloat() }
            .takeIf { it.size == e.size }?.let { v ->
                when (v.size) { 1 -> Edges.all(v[0]); 2 -> Edges(v[0], v[1], v[0], v[1]); 4 -> Edges(v[0], v[1], v[2], v[3]); else -> null }
            }
        else -> null
    }

    private fun artOf(o: JsonObject, text: Boolean): SkinArt? {
        val img = str(o["image"])?.takeIf { safePath(it, "art/") } ?: return null
        val s = edges(o["slice"]) ?: return null
        // Without "width", the frame edges are as wide as the slice.
        val w = edges(o["width"] ?: o["slice"]) ?: return null
        // One negative edge drops this frame only, and the frame keeps its usual look.
        if (listOf(s.top, s.right, s.bottom, s.left, w.top, w.right, w.bottom, w.left).any { it < 0 }) return null
        // The middle of the picture is drawn unless fill is false.
        val fill = (o["fill"] as? JsonPrimitive)?.booleanOrNull ?: true
        return SkinArt(img, s, w, fill, if (text) colour(str(o["text"])) else null)
    }

    /**
     * Every problem with a skin.json, in plain words; empty when there is none. [read] gives the bytes
     * of a file in the brand folder, or null when there is no such file.
     */
    fun check(json: String, read: (String) -> ByteArray?): List<String> {
        // Text that does not parse and JSON that is not an object both get this single message,
        // and nothing else is checked.
        val o = runCatching { Json.parseToJsonElement(json) }.getOrNull() as? JsonObject
            ?: return listOf("""skin.json: it must be one object like {"container": {"image": "art/frame.png", "slice": 20, "width": 20}}""")
        val out = ArrayList<String>()
        fun bad(s: String) {
            out.add("skin.json: $s")
        }

        // Unknown keys are reported here, and the when below passes over them without a message.
        o.keys.filter { it !in KEYS }.forEach {
            bad("'$it' is not something this app knows. Known: ${KEYS.joinToString(", ")}.")
        }

        fun colourOk(k: String, v: JsonElement?, alpha: Boolean) {
            val s = (v as? JsonPrimitive)?.takeIf { it.isString }?.content
            // Without alpha, an eight-digit colour is reported even though it would parse.
            if (s == null || BrandSkin.colour(s) == null || (!alpha && s.length != 7))
                bad("$k is ${v ?: "missing"}, which is not a colour. Write it as " +
                    (if (alpha) """#rrggbbaa (the last two are how see-through: 00 clear, ff solid), for example #0b1220cc"""
                    else """#rrggbb, for example #f5f7fa""") + ".")
        }
        fun number(k: String, max: Float, unit: String) {
            val v = (o[k] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
            // 8f prints as "8" and 1f as "1", without a trailing ".0".
            if (v == null || v < 0 || v > max) bad("$k must be a number from 0 to ${if (max == max.toInt().toFloat()) max.toInt() else max}$unit.")
        }
        fun file(k: String, p: String?, under: String, kinds: List<String>): ByteArray? {
            if (p == null) { bad("$k needs a file, like \"$under" + "name.${kinds.first()}\"."); return null }
            if (!BrandSkin.safePath(p, under)) { bad("$k: '$p' must be a file in the $under folder of the brand, like \"$under" + "name.${kinds.first()}\"."); return null }
            // The extension is compared in lower case, so "Frame.PNG" passes.
            if (kinds.none { p.lowercase().endsWith(".$it") }) { bad("$k: '$p' must be a ${kinds.joinToString(" or ") { it.uppercase() }} file."); return null }
            val b = read(p)
            if (b == null) bad("$k: there is no file $p in the brand folder.")
            return b
        }
        fun art(k: String) {
            val a = o[k] as? JsonObject ?: return bad("$k must be an object like {\"image\": \"art/$k.png\", \"slice\": 20, \"width\": 20}.")
            (a.keys - setOf("image", "slice", "width", "fill") - if (k in TEXT_KEYS) setOf("text") else setOf()).forEach {
                bad("$k: '$it' is not known. Use image, slice, width, fill" + (if (k in TEXT_KEYS) " and text" else "") + ".")
            }
            val image = file("$k.image", (a["image"] as? JsonPrimitive)?.takeIf { it.isString }?.content, "art/", listOf("png"))
            val size = image?.let { BrandSkin.pngSize(it) }
            if (image != null && size == null) bad("$k: ${str(a["image"])} is not a PNG picture.")
            // The slice: how much of the picture keeps its size when the frame is stretched. It must
            // leave room for a middle, or there is nothing left to stretch and the frame cannot be made.
            val slice = BrandSkin.edges(a["slice"])
            // 20 + 20 on a 40-pixel-wide picture is refused: at least one pixel must stay for the
            // middle.
            if (slice == null) bad("$k.slice must be a number of pixels, or a list of 2 or 4 ([top, right, bottom, left]).")
            else {
                // Slice edges must be whole numbers; width edges need not be.
                if (listOf(slice.top, slice.right, slice.bottom, slice.left).any { it < 0 || it != it.toInt().toFloat() })
                    bad("$k.slice must be whole numbers of pixels, 0 or more.")
                else if (size != null && (slice.left + slice.right >= size.first || slice.top + slice.bottom >= size.second))
                    bad("$k.slice cuts ${slice.left.toInt() + slice.right.toInt()} x ${slice.top.toInt() + slice.bottom.toInt()} pixels off a picture of ${size.first} x ${size.second}: nothing would be left for the middle.")
            }
            if (a["width"] != null) {
                val w = BrandSkin.edges(a["width"])
                if (w == null || listOf(w.top, w.right, w.bottom, w.left).any { it < 0 || it > 64f })
                    bad("$k.width must be a size from 0 to 64 (dp), or a list of 2 or 4.")
            }
            // A string such as "true" is refused, even though it could be read as a boolean. A
            // non-primitive fails the first test, so the cast is never reached.
            a["fill"]?.let { if ((it as? JsonPrimitive)?.booleanOrNull == null || (it as JsonPrimitive).isString) bad("$k.fill must be true or false.") }
            a["text"]?.let { if (k in TEXT_KEYS) colourOk("$k.text", it, false) }
        }
        fun font(k: String) {
            val f = o[k] as? JsonObject ?: return bad("$k must be an object like {\"regular\": \"fonts/Body-Regular.ttf\", \"semibold\": \"fonts/Body-SemiBold.ttf\", \"bold\": \"fonts/Body-Bold.ttf\"}.")
            (f.keys - setOf("regular", "semibold", "bold")).forEach { bad("$k: '$it' is not known. Use regular, semibold and bold.") }
            // In parse, a font with no "regular" is dropped completely.
            if (f["regular"] == null) bad("$k needs at least \"regular\".")
            listOf("regular", "semibold", "bold").forEach { w ->
                val e = f[w] ?: return@forEach
                val b = file("$k.$w", (e as? JsonPrimitive)?.takeIf { it.isString }?.content, "fonts/", listOf("ttf", "otf", "woff2")) ?: return@forEach
                if (BrandSkin.fontKind(b) == null) bad("$k.$w: ${str(e)} is not a TrueType, OpenType or WOFF2 font.")
            }
        }

        // Null is caught before any per-key check, so a null frame reports null rather than "must
        // be an object".
        o.forEach { (k, v) ->
            when {
                v is JsonNull -> bad("$k is null. Leave it out instead.")
                k in ART_KEYS -> art(k)
                k == "containerBody" -> colourOk(k, v, true)
                k == "containerBlur" -> number(k, 8f, " (dp)")
                k == "backdropDim" -> number(k, 1f, "")
                k == "backdrop" -> {
                    val b = file(k, (v as? JsonPrimitive)?.takeIf { it.isString }?.content, "art/", listOf("png", "jpg", "jpeg"))
                    // The backdrop may be a JPEG, but frame art must be a PNG, because its size is
                    // needed to check the slice.
                    if (b != null && BrandSkin.pngSize(b) == null && !BrandSkin.isJpeg(b)) bad("$k: ${(v as JsonPrimitive).content} is not a PNG or JPEG picture.")
                }
                k == "fontBody" || k == "fontTitle" -> font(k)
                k == "backdropMotion" -> if ((v as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == null)
                    bad("backdropMotion must be true or false (false: no moving pattern over the backdrop).")
                k == "layout" -> {
                    val l = v as? JsonObject
                    if (l == null) bad("layout must be an object like {\"nav\": \"top\", \"dashboard\": \"grid\"}.")
                    else l.forEach { (d, c) ->
                        val known = SkinLayout.VALUES[d]
                        if (known == null) bad("layout: '$d' is not known. Known: ${SkinLayout.VALUES.keys.joinToString(", ")}.")
                        else if (str(c) !in known)
                            bad("layout.$d is $c, which is not one of ${known.joinToString(", ") { "\"$it\"" }}.")
                    }
                }
                k == "titleAccent" -> {
                    val a = v as? JsonArray
                    if (a == null || a.size !in 2..3) bad("titleAccent must be a list of 2 or 3 colours, like [\"#ffb347\", \"#ff5e62\"].")
                    else a.forEachIndexed { i, c -> colourOk("titleAccent[$i]", c, false) }
                }
            }
        }
        // This check depends on two keys, so it runs after every key has been checked on its own.
        if (o["containerBlur"] != null && o["backdrop"] == null)
            bad("containerBlur blurs the backdrop picture behind a container: it needs a backdrop.")
        return out
    }

    /** The pixel size of a PNG, read from its header; null (never an exception) for anything else. */
    fun pngSize(b: ByteArray): Pair<Int, Int>? {
        val sig = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 0x1A, 10)
        // A PNG opens with an eight-byte signature, then the IHDR chunk length and type. Width is
        // at byte 16 and height at byte 20, big-endian.
        if (b.size < 24 || (0 until 8).any { b[it] != sig[it] }) return null
        fun int(at: Int) = ((b[at].toInt() and 0xFF) shl 24) or ((b[at + 1].toInt() and 0xFF) shl 16) or ((b[at + 2].toInt() and 0xFF) shl 8) or (b[at + 3].toInt() and 0xFF)
        // A size of zero is refused. A size with the top bit set reads as a negative Int and is
        // refused too.
        return (int(16) to int(20)).takeIf { it.first > 0 && it.second > 0 }
    }

    /** A JPEG starts FF D8 FF; enough to tell it from a file that is not a picture at all. */
    private fun isJpeg(b: ByteArray) = b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte()

    /** The kind of font file, by the bytes it opens with; null for anything that is not a font. */
    fun fontKind(b: ByteArray): String? {
        if (b.size < 4) return null
        val h = b.copyOfRange(0, 4)
        return when {
            ((byteArrayOf(0, 1, 0, 0)).contentEquals(h)) || h.decodeToString() == "true" -> "ttf"
            h.decodeToString() == "OTTO" -> "otf"
            h.decodeToString() == "wOF2" -> "woff2"
            else -> null
        }
    }
}
