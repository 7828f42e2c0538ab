package org.zalvotix.admin.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Small country flags drawn by [Flags].
 */

/** One flag at a 3:2 aspect ratio. Renders nothing when [Flags] has no
 *  painter for the country code. */
@Composable
fun CountryFlag(
    country: String,
    modifier: Modifier = Modifier,
    height: Dp = 14.dp,
    label: String? = country
) {
    // Returns before Canvas, so an unknown code takes no space.
    val paint = Flags.painter(country) ?: return
    val shape = RoundedCornerShape(height * 0.18f)
    // Width is 1.5 times height: 14.dp gives 21.dp.
    Canvas(
        modifier = modifier
            .size(width = height * 1.5f, height = height)
            .clip(shape)
            .border(0.75.dp, Color.White.copy(alpha = 0.28f), shape)
            .semantics { if (label != null) contentDescription = label }
    ) { paint(this) }
}

/** Flag row with an optional label and a short "+n" for overflow; only known
 *  countries are shown, and nothing is rendered if none are known. */
@Composable
fun FlagRow(
    countries: List<String>,
    modifier: Modifier = Modifier,
    max: Int = 7,
    label: String? = "Servers in"
) {
    val shown = countries.filter { Flags.has(it) }
    if (shown.isEmpty()) return
    Row(
        modifier = modifier.semantics(mergeDescendants = true) {
            // Screen readers hear every input country, including ones without a flag and those
            // past max, not just the drawn flags.
            contentDescription = (label?.let { "$it " } ?: "") + countries.joinToString(", ")
        },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (label != null) {
            Text(label, color = Lp.muted, fontSize = 12.sp, lineHeight = 16.sp)
            Spacer(Modifier.width(6.dp))
        }
        // take throws for a negative max; with ten known countries and max 7, seven flags draw and
        // then "+3".
        shown.take(max).forEach { c ->
            CountryFlag(c, height = 11.dp)
            // Also follows the last flag, so it separates it from the "+n" text.
            Spacer(Modifier.width(4.dp))
        }
        if (shown.size > max) {
            Text("+${shown.size - max}", color = Lp.muted, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}
