package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Router
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Offline provider logos.
 *
 * The logos ship with the app, so a provider's mark resolves without a network call.
 *
 * Resolution order:
 *  1. The bundled raster for the brand's slug.
 *  2. The Material symbol matching the brand's theme.
 *  3. A plain lettermark over a palette colour, when no bundled brand matches.
 */
object ProviderLogos {

    /** A bundled, themed brand. The raster is looked up by `slug`. */
    @Immutable
    data class Logo(
        val slug: String,
        /** Brand colour, for tinting the vector fallback. */
        val color: Color,
        /** Solid swatch the mark sits on. */
        val tile: Color,
        val vector: ImageVector,
        /** Aliases matched against a provider id. */
        val keys: List<String>,
    )

    /** The bundled set, in chooser order. */
    val all: List<Logo> = listOf(
        Logo(
            slug = "cloudflare",
            color = Color(0xFFF6821F),
            tile = Color(0xFFF6821F),
            vector = Icons.Outlined.Cloud,
            keys = listOf("cloudflare_warp"),
        ),
        Logo(
            slug = "warpsound",
            color = Color(0xFFF6821F),
            tile = Color(0xFFF6821F),
            vector = Icons.AutoMirrored.Outlined.VolumeUp,
            keys = emptyList(),
        ),
        Logo(
            slug = "tor",
            color = Color(0xFF7D4698),
            tile = Color(0xFF7D4698),
            vector = Icons.Outlined.Shield,
            keys = listOf("tor"),
        ),
        Logo(
            slug = "badoo",
            color = Color(0xFFFF2E62),
            tile = Color(0xFFFCF1E3),
            vector = Icons.Outlined.FavoriteBorder,
            keys = emptyList(),
        ),
        Logo(
            slug = "tinder",
            color = Color(0xFFFE3C72),
            tile = Color(0xFFFE3C72),
            vector = Icons.Outlined.LocalFireDepartment,
            keys = emptyList(),
        ),
        Logo(
            slug = "netflix",
            color = Color(0xFFE50914),
            tile = Color(0xFFE50914),
            vector = Icons.Outlined.Movie,
            keys = listOf("raspindianflix", "netflix_ipv6"),
        ),
        Logo(
            slug = "ubiquiti",
            color = Color(0xFF0559C9),
            tile = Color(0xFF000000),
            vector = Icons.Outlined.Router,
            keys = listOf("neteasemusic"),
        ),
        Logo(
            slug = "jellyfin",
            color = Color(0xFF00A4DC),
            tile = Color(0xFFFCF1E3),
            vector = Icons.Outlined.PlayCircle,
            keys = emptyList(),
        ),
        Logo(
            slug = "plex",
            color = Color(0xFFEBAF00),
            tile = Color(0xFF282A2D),
            vector = Icons.Outlined.PlayCircle,
            keys = emptyList(),
        ),
    )

    /**
     * Find the bundled logo for a provider id, matched by slug or alias.
     * `null` when nothing in the set matches.
     */
    fun find(key: String?): Logo? {
        // A null key is treated as empty. Matching ignores case only because every slug and alias
        // in the set is lower case.
        val k = key.orEmpty().lowercase()
        // The first match in list order wins, so an alias shared by two entries resolves to the
        // earlier one.
        return all.firstOrNull { k == it.slug || k in it.keys }
    }

    /**
     * Deterministic lettermark for an unknown provider: the first letter of the
     * name's first word, with a palette colour picked by that letter.
     */
    fun badge(name: String): Pair<String, Color> {
        // split always returns at least one piece. That piece is empty when the name starts with a
        // separator, so the whole trimmed name is used instead: "my-vpn" gives "my", while "_x"
        // gives "_x".
        val word = name.trim().split(' ', '-', '_', '.').firstOrNull().orEmpty()
            .ifEmpty { name.trim() }
        val letter = word.take(1).uppercase()
        // The index is the letter's char code mod 12: "M" is 77, so it gets the colour at index 5.
        // An empty name yields "" and index 0.
        return letter to palette[(letter.firstOrNull()?.code ?: 0).mod(palette.size)]
    }

    /** Material palette colours for lettermarks. */
    private val palette = listOf(
        Color(0xFFF44336), Color(0xFFE91E63), Color(0xFF9C27B0), Color(0xFF673AB7),
        Color(0xFF3F51B5), Color(0xFF2196F3), Color(0xFF03A9F4), Color(0xFF00BCD4),
        Color(0xFF009688), Color(0xFF4CAF50), Color(0xFFFF9800), Color(0xFF795548),
    )

    // --------------------------------------------------------------------------------
    // Resolution
    // --------------------------------------------------------------------------------

    private val drawableCache = mutableMapOf<String, ImageBitmap?>()

    /** The bundled raster for a logo, decoded once per slug; `null` when none is bundled. */
    fun bitmap(logo: Logo): ImageBitmap? = drawableCache.getOrPut(logo.slug) {
        // A null result is stored, but getOrPut treats a null value as absent, so a missing raster
        // is looked up again on each call. If the stream is found but cannot be decoded, the
        // result is also null and the vector mark is used.
        ProviderLogos::class.java.getResourceAsStream("/logos/logo_${logo.slug}.png")
            ?.use { runCatching { decodeStill(it.readBytes()) }.getOrNull() }
    }

    /** The vector fallback mark. */
    fun vector(logo: Logo): ImageVector = logo.vector
}

/**
 * A provider's logo on a rounded tile: the bundled mark when one matches `key`,
 * otherwise a lettermark built from `name` (or `key`).
 */
@Composable
fun ProviderLogo(
    key: String?,
    size: Dp = 40.dp,
    name: String? = null,
    modifier: Modifier = Modifier,
) {
    // The lookup reruns only when key changes.
    val logo = remember(key) { ProviderLogos.find(key) }
    // Corner radius is 28% of the tile: a 40dp tile gets 11.2dp corners.
    val shape = RoundedCornerShape(size * 0.28f)
    // This is the tile's only description, because both marks pass a null contentDescription.
    val label = name ?: key ?: ""
    if (logo != null) {
        Box(
            modifier = modifier
                .size(size)
                .clip(shape)
                .background(logo.tile)
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            LogoMark(logo, size)
        }
    } else {
        // The name takes priority over the key. With both absent, the tile shows no letter on the
        // first palette colour.
        val (letters, colour) = remember(key, name) { ProviderLogos.badge(name ?: key ?: "") }
        Box(
            modifier = modifier
                .size(size)
                .clip(shape)
                .background(colour)
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                letters,
                color = Color.White,
                fontSize = (size.value * 0.4f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/** The mark itself: the bundled raster if present, else the tinted vector symbol. */
@Composable
fun LogoMark(logo: ProviderLogos.Logo, size: Dp) {
    // The decode is cached per slug, so a new Logo with the same slug reuses the remembered
    // bitmap.
    val pic = remember(logo.slug) { ProviderLogos.bitmap(logo) }
    if (pic != null) {
        Image(
            pic,
            contentDescription = null,
            modifier = Modifier.size(size),
            contentScale = ContentScale.Crop,
        )
    } else {
        // The symbol is drawn at 62% of the tile, 24.8dp on 40dp, leaving a margin of tile colour
        // around it.
        Icon(
            ProviderLogos.vector(logo),
            contentDescription = null,
            modifier = Modifier.size(size * 0.62f),
            tint = logo.color,
        )
    }
}
