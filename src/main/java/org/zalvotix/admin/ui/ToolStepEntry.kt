/*
 * Draws one step of a tool's sequence as a row: a state mark, then the step's title with its note
 * beneath. The step's state decides the mark's tone, whether the mark carries a number, whether it
 * shows as running, and the colours of the title and note. An instance is built with the step and
 * its zero-based position, then invoked inside a composable to emit the row.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon

import org.zalvotix.admin.app.LinkStep
import org.zalvotix.admin.app.MoveTone

/**
 * One step of a tool's sequence: a mark toned by the step's state (numbered with its
 * position while waiting or skipped), its title, and its note when it has one.
 */
private class ToolStepEntry(private val step: LinkStep, private val index: Int) {
    @Composable
    operator fun invoke(entryBox: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Tone is green for done, amber for failed, and grey for every other state, working
            // included.
            StepMark(
                tone = when (step.state) {
                    LinkStep.State.DONE -> MoveTone.GREEN
                    LinkStep.State.FAILED -> MoveTone.AMBER
                    else -> MoveTone.GREY
                },
                number = (index + 1).takeIf {
                    // The number is the one-based position and shows only while waiting or
                    // skipped, so index 2 shows 3; any other state passes null.
                    step.state == LinkStep.State.WAITING || step.state == LinkStep.State.SKIPPED
                },
                running = step.state == LinkStep.State.WORKING,
            )
            Spacer(Modifier.width(12.dp))
            // The weight gives the text column all the row width left after the mark and the 12 dp
            // gap, so a long title wraps instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(
                    step.title,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = if (step.state == LinkStep.State.WAITING ||
                            step.state == LinkStep.State.SKIPPED) Lp.muted else Lp.strong,
                    ),
                )
                // A blank note, whitespace included, adds no second line.
                if (step.note.isNotBlank()) {
                    // A failed step's note takes the amber colour, matching its mark's amber tone.
                    Text(
                        step.note,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (step.state == LinkStep.State.FAILED) Lp.amber else Lp.faint,
                    )
                }
            }
        }
    }
}

