/*
 * Draws a progress checklist into the enclosing column, one row per step, with the index at
 * marking the current step; each row's icon and text colour come from comparing its row index with
 * at.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ResizeCardStepsContent(steps: List<String>, at: Int, co: String) {
    // Rows follow list order; if at is at or past steps.size every row shows as done, and if at is
    // negative every row shows as pending.
    steps.forEachIndexed { i, w ->
        Row(
            Modifier.padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when {
                i < at -> Icon(
                    imageVector = LpIcons.checkCircle,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Lp.green,
                )

                i == at -> LoadingDot(size = 16.dp)
                else -> Icon(
                    imageVector = LpIcons.clock,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Lp.faint,
                )
            }
            Spacer(Modifier.width(10.dp))
            // The first step's label is replaced by a sentence naming co only while that step is
            // current; with at = 1, row 0 shows its own text w.
            val t = if (i == 0 && at == 0) "Placing the order with $co" else w
            Text(
                t, style = MaterialTheme.typography.bodyMedium,
                color = if (i <= at) Lp.ink else Lp.faint
            )
        }
    }
}
