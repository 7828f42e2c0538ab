package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import kotlin.io.use

/**
 * Skin file loading and caching. [source] reads files by skin-relative path,
 * by default from the classpath under `/brand-skin/`; decoded images, blurred
 * images and font families are cached until [clear].
 *
 * [family] caches by the font's string form and returns null when no file
 * resolves.
 */
internal object SkinAssets {
    /** file bytes by skin-relative path, or null when it can't be read */
    var source: (String) -> ByteArray? = { p ->
        runCatching { SkinAssets::class.java.getResourceAsStream("/brand-skin/$p")?.use { it.readBytes() } }.getOrNull()
    }

    /**
     * getOrPut treats a stored null as absent, so a missing file is looked up again on every call.
     */
    private val images = HashMap<String, ImageBitmap?>()
    private val blurred = HashMap<String, ImageBitmap?>()
    private val families = HashMap<String, FontFamily?>()

    /**
     * Synchronized so that two callers asking for the same new path store one decoded image.
     */
    @Synchronized fun image(path: String): ImageBitmap? =
        images.getOrPut(path) { source(path)?.let(::decodeStill) }

    /** [image] blurred by [radiusPx], cached per path and radius */
    @Synchronized fun blurredImage(path: String, radiusPx: Float): ImageBitmap? =
        blurred.getOrPut("$path|$radiusPx") { image(path)?.let { skinBlur(it, radiusPx) } }

    /**
     * The key is the font's string form, so fonts with equal toString share one family.
     */
    @Synchronized fun family(f: SkinFont): FontFamily? =
        families.getOrPut(f.toString()) {
            // A null path or an unreadable file drops just that weight. The family is null only
            // when all three drop.
            fun load(p: String?, w: FontWeight) =
                p?.let { path -> source(path)?.let { skinFont(it, "brand-skin/$path", w) } }
            listOfNotNull(
                load(f.regular, FontWeight.Normal),
                load(f.semibold, FontWeight.SemiBold),
                load(f.bold, FontWeight.Bold),
            ).takeIf { it.isNotEmpty() }?.let(::FontFamily)
        }

    /**
     * Blurred copies are cleared too, so they are rebuilt from freshly read images.
     */
    @Synchronized fun clear() {
        images.clear()
        blurred.clear()
        families.clear()
    }
}
