/*
 * Draws the round mark shown before one step of a run. StepMark first maps the step's tone to a
 * tint, then picks exactly one face by precedence: a spinner while running, else the waiting
 * number, else a filled green check, else an alert icon in the tone's colour.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.MoveTone

/**
 * The round mark before one step of a run: a spinner while it runs, its [number] while it waits,
 * else a check (green) or an alert (amber, red) in the step's [tone].
 */
@Composable
internal fun StepMark(tone: MoveTone, number: Int?, running: Boolean) {
    val tint = when (tone) {
        MoveTone.GREEN -> Lp.green
        MoveTone.AMBER -> Lp.amber
        MoveTone.RED -> Lp.red
        MoveTone.GREY -> Lp.muted
    }
    when {
        // Running wins over everything else: running=true with number=3 and tone RED shows only
        // the cyan spinner, and the tint goes unused.
        running -> Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(20.dp), color = Lp.cyan, strokeWidth = 2.dp)
        }
        // A number is shown only when the step is not running, whatever its tone.
        number != null -> Box(Modifier.size(28.dp).iconBoxFill(tint, CircleShape), contentAlignment = Alignment.Center) {
            Text(number.toString(), color = Lp.ink, style = chipText(13.sp, FontWeight.Bold))
        }
        // Only the green check gets a solid clipped fill rather than iconBoxFill.
        tone == MoveTone.GREEN -> Box(Modifier.size(28.dp).clip(CircleShape).background(tint), contentAlignment = Alignment.Center) {
            Icon(LpIcons.check, "Done", Modifier.size(17.dp), Color(0xFF06281B))
        }
        else -> Box(Modifier.size(28.dp).iconBoxFill(tint, CircleShape), contentAlignment = Alignment.Center) {
            // AMBER, RED and GREY steps with no number all land here, and the icon takes the
            // tone's tint.
            Icon(LpIcons.alert, null, Modifier.size(17.dp), tint)
        }
    }
}
