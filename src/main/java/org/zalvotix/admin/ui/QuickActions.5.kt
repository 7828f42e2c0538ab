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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Vertical list of step names. Steps before [at] (or every step when [allDone]) show a check,
 * the step at [at] shows a spinner (a dot under reduced motion), later steps a faint dot.
 */
@Composable
internal fun StepList(names: List<String>, at: Int, allDone: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        names.forEachIndexed { i, name ->
            val done = i < at || allDone
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A fixed 22dp slot holds the 20dp check, 18dp spinner or 10dp dot, so every name
                // starts at the same x.
                Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                    // Order matters: done is tested first, so allDone turns the step at at into a
                    // check instead of a spinner. If at equals names.size, every step shows a
                    // check and none spins.
                    when {
                        done -> Icon(LpIcons.checkCircle, null, Modifier.size(20.dp), tint = Lp.green)
                        // Under reduced motion the current step gets a static cyan dot, which
                        // still differs from the faint dots after it.
                        i == at -> if (reducedMotion()) {
                            Box(Modifier.size(10.dp).clip(CircleShape).background(Lp.cyan))
                        } else {
                            CircularProgressIndicator(Modifier.size(18.dp), color = Lp.cyan, strokeWidth = 2.dp)
                        }
                        else -> Box(Modifier.size(10.dp).clip(CircleShape).background(Look.palette.wash.copy(alpha = 0.2f)))
                    }
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    name,
                    color = if (done || i == at) Lp.ink else Lp.faint,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                )
            }
        }
    }
}
