package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/** Tiles|chips toggle; the selected segment is filled with the skin's primary brush. */
@Composable
private fun ViewSwitch(tiles: Boolean, labels: Boolean, set: (Boolean) -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        Modifier.padding(start = 6.dp)
            .height(40.dp)
            .clip(shape)
            .background(Look.palette.dim)
            .border(1.dp, Lp.cardBorder, shape)
            .padding(2.dp)
    ) {
        // Chips are drawn first and Tiles second. A segment is marked selected when its value
        // equals the current tiles flag.
        listOf(false, true).forEach { asTiles ->
            val on = tiles == asTiles
            // The segment radius is 10dp, which is the outer 12dp minus the 2dp inner padding, so
            // the two sets of corners nest evenly.
            val seg = RoundedCornerShape(10.dp)
            val name = if (asTiles) "Tiles" else "Chips"
            // Clip comes before the background and clickable, so the fill and the ripple stay
            // inside the rounded segment. Padding comes after clickable, so the whole segment
            // responds to taps. The 44dp minimum keeps an icon-only segment large enough to tap.
            Row(
                Modifier.widthIn(min = 44.dp)
                    .fillMaxHeight()
                    .clip(seg)
                    .then(if (on) Modifier.background(Skin.primaryBrush, seg)
                        .border(1.dp, Skin.primaryEdge, seg) else Modifier)
                    .clickable(
                        onClickLabel = "Show as ${name.lowercase(Locale.ROOT)}",
                        role = Role.RadioButton,
                        onClick = { set(asTiles) }
                    )
                    .padding(horizontal = if (labels) 10.dp else 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // The content description matches the click label. When labels are off, the icon
                // is the only visible cue.
                Icon(
                    if (asTiles) LpIcons.grid else LpIcons.list,
                    "Show as ${name.lowercase(Locale.ROOT)}",
                    Modifier.size(18.dp),
                    tint = if (on) Color.White else Lp.cyan
                )
                if (labels) {
                    Spacer(Modifier.width(5.dp))
                    Text(
                        name,
                        color = if (on) Color.White else Lp.cyan,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontWeight = FontWeight.SemiBold
                        )
                    )
                }
            }
        }
    }
}
