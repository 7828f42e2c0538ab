package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import org.zalvotix.admin.platform.PartnerApp
import org.zalvotix.admin.platform.PartnerApps

/**
 * Loads a partner's icon named by [PartnerApp.icon] from the bundled `/partner-icons/`
 * resources and keeps the decoded bitmaps in a cache. A blank, missing or undecodable icon
 * yields `null`, so the caller can fall back to its glyph.
 */
object PartnerIcons {
    /**
     * Failed lookups are cached as null too, so a missing or broken icon is read only once.
     */
    private val bitmaps = HashMap<String, ImageBitmap?>()

    fun bitmap(app: PartnerApp?): ImageBitmap? {
        // Blank names return before the cache, so they are never stored.
        val name = app?.icon?.takeIf { it.isNotBlank() } ?: return null
        return bitmaps.getOrPut(name) {
            // Any exception while reading or decoding becomes null instead of reaching the caller.
            runCatching {
                PartnerIcons::class.java.getResourceAsStream("/partner-icons/$name")?.use { decodeStill(it.readBytes()) }
            }.getOrNull()
        }
    }

    /** Convenience for call sites that track app ids, not resolved [PartnerApp] objects. */
    fun bitmapOf(id: String): ImageBitmap? = bitmap(PartnerApps.all.firstOrNull { it.id == id })
}

/**
 * A partner's art: its bundled icon when one can be loaded, otherwise [IconBadge] with [glyph].
 */
@Composable
fun PartnerArt(app: PartnerApp, glyph: ImageVector, size: Dp) {
    // Recompositions are served from the cache after the first load of each name.
    val art = PartnerIcons.bitmap(app)
    if (art != null) Image(bitmap = art, contentDescription = null, modifier = Modifier.size(size))
    else IconBadge(glyph, Lp.cyan, size)
}
