/*
 * Shows a join's progress as a header card above an ordered list of steps, reading all of it from
 * the controller's pair state. A failed pair replaces the header with a warning note carrying its
 * message and advice. Otherwise a highlighted card names the target, or says "the server" when the
 * target is blank. The step card appears only when the tracker's position is zero or more. A
 * coroutine keyed on phase and steps refreshes a local clock every second while the phase is
 * WORKING, and that clock drives the elapsed time beside the live step.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.JoinSteps
import org.zalvotix.admin.app.MoveTone
import org.zalvotix.admin.app.PairPhase

@Composable
fun JoinProgress(c: Controller, verb: String? = "Joining") {
    val pair = c.pair
    val st: JoinSteps = pair.steps
    // The clock is remembered state, so each tick recomposes the elapsed label without the pair
    // state itself changing.
    var now by remember { mutableStateOf(c.p.now()) }
    val phase = pair.phase
    val steps = st
    // Refresh the clock once a second while the join is still running.
    LaunchedEffect(phase, steps) {
        // The loop reads the live phase on every pass rather than the captured key, so it stops
        // within a second of leaving WORKING. A change to phase or steps restarts it.
        while (pair.phase == PairPhase.WORKING) {
            now = c.p.now()
            delay(1000)
        }
        // One last read after the loop makes the elapsed time reflect when work stopped, not up to
        // a second earlier.
        now = c.p.now()
    }
    val labels = st.labels(pair.target)
    if (pair.phase == PairPhase.FAILED) {
        NoteLine(pair.message, Lp.red, LpIcons.warn, pair.advice())
    } else {
        val server = pair.target.ifBlank { "the server" }
        LpCard(highlight = true) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconBadge(LpIcons.server, Lp.cyan, 44.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("$verb $server", style = MaterialTheme.typography.titleMedium, color = Lp.strong, modifier = Modifier.semantics { heading() })
                    Text("Keep this open while it finishes.", style = MaterialTheme.typography.bodyMedium, color = Lp.muted)
                }
            }
        }
    }
    // A negative position hides the whole step list, while the header or failure note still shows.
    if (st.at >= 0) {
        LpCard {
            CardTitle(LpIcons.list, "Steps", "In this order")
            Spacer(Modifier.height(Dim.headerGap))
            labels.forEachIndexed { i, label ->
                val mark = steps.markOf(i)
                val live = mark == JoinSteps.Mark.NOW
                EntryBox(i == 0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StepMark(
                            tone = when (mark) {
                                JoinSteps.Mark.DONE -> MoveTone.GREEN
                                JoinSteps.Mark.FAILED -> MoveTone.AMBER
                                else -> MoveTone.GREY
                            },
                            number = if (mark == JoinSteps.Mark.WAITING) i + 1 else null,
                            running = live,
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                label,
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    color = if (mark == JoinSteps.Mark.WAITING) Lp.muted else Lp.strong,
                                ),
                            )
                            if (live) {
                                val hint = steps.hint(i)
                                if (hint != null) Text(hint, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
                            }
                        }
                        // Elapsed time appears only for the live step that has a hint, measured
                        // from steps.since to the ticking clock.
                        if (live && steps.hint(i) != null) {
                            Spacer(Modifier.width(8.dp))
                            Text(JoinSteps.elapsed(now - steps.since), style = MaterialTheme.typography.bodyMedium, color = Lp.cyan)
                        }
                    }
                }
            }
        }
    }
}
