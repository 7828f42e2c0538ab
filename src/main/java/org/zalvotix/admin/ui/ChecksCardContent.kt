/*
 * Draws the header row of the access-checks card: an icon badge, a title with a summary line, a
 * compact mode chip and an info button. It receives a BoxWithConstraintsScope so it can read the
 * card's maximum width and shrink the chip. Icon and colors depend on whether the summary has any
 * items to look at.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.SafetySummary
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode

/**
 * Implements the composable lambda type, so an instance can serve as BoxWithConstraints content.
 */
private class ChecksCardContent(
    private val sum: SafetySummary,
    private val x: StepCtx,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable override fun invoke(scope: BoxWithConstraintsScope) {
        // Width breakpoints that shrink the mode chip on small cards.
        val narrow = scope.maxWidth < 420.dp
        // At 380.dp narrow is true and tiny false, so the chip gets short = true and iconOnly =
        // false.
        val tiny = scope.maxWidth < 360.dp
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Any positive toLookAt count switches the icon, badge and summary colors to amber;
            // zero uses the shield with cyan or faint.
            val icon = if (sum.toLookAt > 0) LpIcons.alert else LpIcons.shield
            IconBadge(icon, if (sum.toLookAt > 0) Lp.Amber else Lp.Cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            // The weighted column takes the leftover width, so the chip and info button keep their
            // own size.
            Column(Modifier.weight(1f)) {
                Text("Access", style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.semantics { heading() })
                Text(
                    sum.line,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (sum.toLookAt > 0) Lp.Amber else Lp.Faint,
                )
            }
            Spacer(Modifier.width(6.dp))
            // The mode is read and written under the "*" key on the step context, so the selection
            // is held there, not in this composable.
            WhoChip(x.mode("*"), { m: StepMode -> x.setMode("*", m) },
                compact = true, short = narrow, iconOnly = tiny)
            InfoButton("Access",
                "Each server is checked against one standard: ZalvoTix set up, " +
                    "the unlock saved, root's key saved, VPN configs, who can log in, " +
                    "and DNS. They run by themselves when you open this page. " +
                    "Automatic fixes what it safely can; Check only reports; I'll " +
                    "do it myself gives the exact steps. A check you say is fine " +
                    "for you counts as passed, for that exact finding only.")
        }
    }
}
