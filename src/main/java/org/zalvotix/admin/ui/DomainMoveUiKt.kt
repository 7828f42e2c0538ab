/*
 * Holds one Compose step badge that compares a step number with the current step and picks one of
 * three styled boxes, scaled by a size flag.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a numbered step marker: a filled check when the step is done, a highlighted number
// when it is current, and a faint number when it is still to come.
@Composable
internal fun StepMark(n: Int, at: Int, big: Boolean = false) {
    // A big marker is 40dp and a normal one 28dp; the check icon takes 60% of that, so 24dp or
    // 16.8dp.
    val size = if (big) 40.dp else 28.dp
    // With at = 3, steps 1 and 2 show checks, step 3 is current, and 4 onward are faint.
    when {
        n < at -> Box(
            Modifier.size(size).iconBoxFill(Lp.Green, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Icon(LpIcons.check, "Done", Modifier.size(size * 0.6f), tint = chipInk(Lp.Green, Look.palette)) }

        // Only the current step reacts to big beyond size: it becomes a 12dp rounded square with
        // 17sp text instead of a circle with 13sp.
        n == at -> Box(
            Modifier.size(size).iconBoxFill(Lp.Orange, if (big) RoundedCornerShape(12.dp) else CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text("$n", color = chipInk(Lp.Orange, Look.palette), style = chipText(if (big) 17.sp else 13.sp, FontWeight.Bold)) }

        else -> Box(
            Modifier.size(size).clip(CircleShape).insetGlass(CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text("$n", color = Lp.Faint, style = chipText(13.sp, FontWeight.Bold)) }
    }
}
