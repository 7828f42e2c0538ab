package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.io.encoding.Base64

/** id → icon bitmap, decoded once from the bundled icon data and cached, misses included. */
object AppIcons {
    /**
     * Null results are stored too, so an id with no icon or an undecodable entry is looked up only
     * once.
     */
    private val cache = HashMap<String, ImageBitmap?>()

    fun of(id: String): ImageBitmap? = cache.getOrPut(id) {
        // Falls back to the part before the first '_', so "mail_beta" uses "mail"'s icon; an id
        // without '_' gets no second lookup.
        val b64 = AppIconData.png[id]
            ?: id.substringBefore('_').takeIf { it != id }?.let { AppIconData.png[it] }
        // Decoded as a still image; an entry that fails to decode yields no icon.
        b64?.let { runCatching { decodeStill(Base64.decode(it)) }.getOrNull() }
    }

    fun title(id: String): String? = AppIconData.titles[id]
}

/** An app's icon from its id, clipped to a rounded square and rendered at [size]; nothing when there is no icon. */
@Composable
fun AppIconImage(id: String, size: Dp = 22.dp, modifier: Modifier = Modifier) {
    // No icon means nothing is drawn and no space is taken.
    val bmp = AppIcons.of(id) ?: return
    Image(
        bitmap = bmp,
        contentDescription = null,
        modifier = modifier.size(size).clip(RoundedCornerShape(size / 5)),
        contentScale = ContentScale.Fit,
    )
}
