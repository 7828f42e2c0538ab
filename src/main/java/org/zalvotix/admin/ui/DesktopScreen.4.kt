package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Badge
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

// A single row in the side list: an optional drag grip, the server icon, the name and
// subtitle, and the attention and badge marks.
@Composable
private fun SideItem(
    c: Controller, s: Server, selected: Boolean, r: Reorder, canDrag: Boolean,
    warn: List<String>, badge: Badge,
    subtitle: String, onClick: () -> Unit
) {
    val shape = RoundedCornerShape(14.dp)
    // Padding comes after clickable, so the whole 60dp row, including its padded edges, responds
    // to taps.
    Row(
        Modifier.fillMaxWidth().height(60.dp).darkBox(selected, shape).semantics {
            // The move actions let assistive tools reorder without dragging. They are attached
            // even when the grip is hidden, and returning true reports each action as handled.
            customActions = listOf(
                CustomAccessibilityAction("Move up") { r.move(-1); true },
                CustomAccessibilityAction("Move down") { r.move(1); true }
            )
        }.clickable(role = Role.Button, onClick = onClick).padding(start = 2.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        if (canDrag) {
            Box(
                Modifier.size(28.dp, 44.dp).clip(RoundedCornerShape(10.dp))
                    .pointerHoverIcon(PointerIcon.Hand).then(LocalReorderGrip.current),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    LpIcons.Grip, contentDescription = "Drag to reorder",
                    modifier = Modifier.size(18.dp), tint = Lp.Faint
                )
            }
        } else {
            // Without the grip, this keeps the icon off the row's edge.
            Spacer(Modifier.width(8.dp))
        }
        ServerIconDot(c, s, 36.dp)
        Spacer(Modifier.width(12.dp))
        // Weight makes the text take the leftover width, which keeps the marks at the end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            OneLine(
                s.name,
                MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp, lineHeight = 20.sp)
            )
            OneLine(subtitle, MaterialTheme.typography.bodySmall, Lp.Faint)
        }
        Spacer(Modifier.width(8.dp))
        if (warn.isNotEmpty()) {
            AttentionMark(warn)
            // The gap is added only with the mark, so no empty space is left before the badge.
            Spacer(Modifier.width(6.dp))
        }
        if (badge != Badge.None) SetupBadge(badge)
    }
}
