/*
 * Draws a page header that adapts to the width it is given. PageHero measures the available width
 * with BoxWithConstraints and passes that scope to a PageHeroContent, which picks the layout. A
 * narrow welcome header becomes one centred column. Every other case is a row holding an icon box
 * or custom art, then the title and subtitle, then decorative rings when there is room. HeaderArt
 * paints those rings on a Canvas in the accent colour.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Holds the header's inputs for invoke to read while laying out. PageHero builds a new one on each
 * composition and calls it straight away with its constraints scope.
 */
private class PageHeroContent(
    private val welcome: Boolean,
    private val accent: Color,
    private val title: String,
    private val line: String?,
    private val art: (@Composable () -> Unit)?,
    private val icon: ImageVector?,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Wide enough to also show the header art.
        val showArt = scope.maxWidth >= 300.dp
        // Welcome headers narrower than 460dp use the stacked layout. For example, a 400dp welcome
        // header stacks, while a 400dp ordinary header takes the row with art, since 400 is at
        // least 300.
        if (welcome && scope.maxWidth < 460.dp) {
            // Narrow welcome header: a single centred stack.
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This layout shows the art even below the 300dp cutoff, always at the 96dp
                // welcome size. Custom art and icon are not used here.
                HeaderArt(accent, true)
                Text(
                    title,
                    modifier = Modifier.semantics { heading() },
                    color = Lp.strong,
                    style = MaterialTheme.typography.headlineMedium,
                    textAlign = TextAlign.Center,
                )
                // A null or blank subtitle emits no Text, so no empty slot takes up spacing.
                if (!line.isNullOrBlank()) {
                    Text(
                        line,
                        color = Lp.muted,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // Returning here keeps the row layout from also being emitted.
            return
        }

        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Custom art replaces the whole icon box, so icon is ignored when art is given.
            if (art != null) {
                art()
            } else {
                Box(
                    Modifier.size(52.dp)
                        .iconBoxFill(accent, RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Falls back to LpIcons.list when no icon is given. The null content
                    // description makes accessibility services skip the icon, leaving the heading
                    // to carry the meaning.
                    Icon(
                        icon ?: LpIcons.list,
                        null,
                        modifier = Modifier.size(26.dp),
                        tint = chipInk(accent, Look.palette),
                    )
                }
            }

            // Weight 1f gives the text column the width left after the icon and art, so long
            // titles wrap instead of pushing the art off the row.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    title,
                    modifier = Modifier.semantics { heading() },
                    color = Lp.strong,
                    // The welcome page gets the larger headline.
                    style = if (welcome) {
                        MaterialTheme.typography.headlineMedium
                    } else {
                        MaterialTheme.typography.titleLarge
                    },
                )
                if (!line.isNullOrBlank()) {
                    Text(
                        line,
                        color = Lp.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // At 300dp or wider the art is added. On a welcome header this only happens at 460dp
            // and up, at 96dp.
            if (showArt) HeaderArt(accent, welcome)
        }
    }
}

/**
 * The page header: an icon box in [tone] (or custom [art]), the title as a heading and a
 * [subtitle] line, with header art on the right when there is room. [centered] gives the
 * larger, centred welcome layout.
 */
@Composable
fun PageHero(
    icon: ImageVector?,
    title: String,
    subtitle: String? = null,
    tone: Color = Lp.cyan,
    centered: Boolean = false,
    art: (@Composable () -> Unit)? = null,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The arguments are positional and must follow the constructor order: centered becomes
        // welcome, tone becomes accent, and subtitle becomes line.
        PageHeroContent(centered, tone, title, subtitle, art, icon)(this)
    }
}

/** Quiet decorative rings in [accent] at the end of a page header; larger on a welcome header. */
@Composable
private fun HeaderArt(accent: Color, welcome: Boolean) {
    Canvas(Modifier.size(if (welcome) 96.dp else 64.dp)) {
        val c = Offset(size.width / 2f, size.height / 2f)
        // The canvas is square, so r is half its side, for example 48dp for the 96dp welcome art.
        val r = size.minDimension / 2f
        // A soft glow that fades from 28% alpha at the centre to transparent at radius r.
        drawCircle(
            Brush.radialGradient(listOf(accent.copy(alpha = 0.28f), Color.Transparent), c, r),
            radius = r, center = c,
        )
        for (i in 1..3) {
            // For i = 1, 2, 3 the rings have radii 0.52r, 0.74r and 0.96r, with alpha 0.5, 0.25
            // and about 0.17, so the outer rings fade. The 1.5dp stroke is converted to pixels.
            drawCircle(accent.copy(alpha = 0.5f / i), radius = r * (0.3f + 0.22f * i), center = c, style = Stroke(width = 1.5.dp.toPx()))
        }
        // A solid dot of radius 0.14r marks the centre, inside the first ring.
        drawCircle(accent.copy(alpha = 0.85f), radius = r * 0.14f, center = c)
    }
}
