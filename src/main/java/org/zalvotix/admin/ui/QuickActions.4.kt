package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.JobStep
import org.zalvotix.admin.app.RestartPanel

// The step timeline shown for a restart: each step's state icon, its label and how long
// it has taken, with the elapsed time kept updated while the restart is working.
@Composable
fun StepTimeline(c: Controller, panel: RestartPanel) {
    var now by remember { mutableStateOf(c.p.now()) }
    // Keyed on the phase, so each phase change cancels this coroutine and starts a new one; that
    // is how the clock resumes when working turns on again.
    LaunchedEffect(panel.phase) {
        // Tick the live clock while a restart runs, then settle on the final time.
        while (panel.working) {
            now = c.p.now()
            // The working flag is rechecked only once a second, so unless the phase changes first,
            // a stop can take up to a second to end the loop.
            delay(1_000)
        }
        // Stamp once more after the loop, so durations settle on the moment the run stopped rather
        // than a tick up to a second old.
        now = c.p.now()
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        panel.steps.forEach { step ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A fixed 22 dp slot keeps every label aligned whatever size the state mark is.
                Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                    when (step.state) {
                        JobStep.DONE -> Icon(LpIcons.checkCircle, null, Modifier.size(20.dp), tint = Lp.green)
                        JobStep.FAILED -> Icon(LpIcons.warn, null, Modifier.size(20.dp), tint = Lp.red)
                        JobStep.ACTIVE ->
                            if (reducedMotion()) Box(Modifier.size(10.dp).clip(CircleShape).background(Lp.cyan))
                            else CircularProgressIndicator(Modifier.size(18.dp), color = Lp.cyan, strokeWidth = 2.dp)
                        JobStep.PENDING -> Box(Modifier.size(10.dp).clip(CircleShape).background(Look.palette.wash.copy(alpha = 0.2f)))
                    }
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    step.label,
                    modifier = Modifier.weight(1f),
                    color = when (step.state) { JobStep.PENDING -> Lp.faint; JobStep.FAILED -> Lp.red; else -> Lp.ink },
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                )
                // When took returns null, neither the time nor its spacer is drawn; the label's
                // weight pushes the time to the row's end.
                step.took(now)?.let { t ->
                    Spacer(Modifier.width(8.dp))
                    Text(t, color = Lp.muted, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
