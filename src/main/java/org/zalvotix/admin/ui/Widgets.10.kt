package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A dialog with a title, a scrollable body and a row of cancel and confirm actions.
@Composable
fun LpDialog(
    title: String,
    onDismiss: () -> Unit,
    confirm: @Composable () -> Unit,
    showCancel: Boolean = true,
    icon: ImageVector = LpIcons.infoCircle,
    text: @Composable () -> Unit,
) = LookDialog(onDismiss) {
    // widthIn comes before fillMaxWidth, so the dialog fills narrow screens but stops growing at
    // 520dp.
    Column(
        Modifier
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .glass(RoundedCornerShape(22.dp))
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(36.dp)
                    .iconBoxFill(Lp.cyan, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // No content description, since the title beside it carries the meaning.
                Icon(
                    icon,
                    null,
                    Modifier.size(18.dp),
                    tint = chipInk(Lp.cyan, Look.palette),
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) limits the title to the width left after the icon, so a long title wraps,
            // up to four lines, instead of overflowing the row.
            Text(
                title,
                color = Lp.ink,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                lineHeight = 24.sp,
                maxLines = 4,
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
            )
        }
        Spacer(Modifier.height(14.dp))
        // The body scrolls. weight(1f, fill = false) caps its height so a
        // tall body can't push the action buttons off screen.
        Box(Modifier.weight(1f, fill = false)) {
            ScrollBox { text() }
        }
        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // propagateMinConstraints hands the weighted width down as a minimum, so each button
            // stretches to an equal half of the row.
            if (showCancel) Box(Modifier.weight(1f), propagateMinConstraints = true) {
                PillButton(
                    "Cancel",
                    LpIcons.x,
                    onDismiss,
                    style = PillStyle.OUTLINED,
                )
            }
            // Confirm is always shown; with showCancel false it holds the only weight and spans
            // the full row.
            Box(Modifier.weight(1f), propagateMinConstraints = true) { confirm() }
        }
    }
}
