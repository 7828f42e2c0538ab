package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * Row of quick actions for one server: Restart, Update (unless the server
 * applies updates automatically) and Shut down, each taking an equal share
 * of the width.
 */
@Composable
fun QuickActionsRow(c: Controller, s: Server, modifier: Modifier = Modifier) {
    val status = c.status[s.id]
    val need = status?.restartNeeded ?: false
    // "Restarting…" while the server's busy verb says so.
    val restarting = c.busyVerb(s) == "Restarting"
    // Either source alone is enough. A missing pairing or health doc counts as nothing waiting.
    val paired = s.paired
    // A new version is ready when the pairing says so or the health doc reports waiting updates.
    val updateWaiting = paired?.updateAvailable == true ||
        (c.health.doc(s)?.updatesWaiting ?: 0) > 0
    // Each button takes weight 1. With the Update slot left out, Restart and Shut down split the
    // width in halves; otherwise each gets a third.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Restart: shows "Restarting…" while a restart is under way.
        PillButton(
            label = "Restart",
            icon = LpIcons.power,
            onClick = { c.askRestart(s) },
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            style = PillStyle.FILLED,
            flash = restarting,
            flashLabel = "Restarting…",
        )
        // Update, unless the server applies updates automatically.
        if (!NeedsCount.automaticUpdates(c, s)) {
            // The weight sits on this Box rather than on the button, so the dot can overlay the
            // button's top-right corner while the button fills the Box.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                PillButton(
                    label = "Update",
                    // Green once there is something to apply; otherwise outlined.
                    icon = if (updateWaiting) LpIcons.update else LpIcons.check,
                    onClick = { c.updateAll.ask(s) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    style = if (updateWaiting) PillStyle.POSITIVE else PillStyle.OUTLINED,
                )
                // Amber dot in the corner while an update is waiting.
                if (updateWaiting) {
                    // The dot is declared after the button so it draws on top. Its padding keeps
                    // it inset from the edge of the rounded pill.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(end = 4.dp, top = 2.dp)
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(Lp.amber),
                    )
                }
            }
        }
        // Shut down: a red gradient pill.
        val shutdownShape = RoundedCornerShape(50)
        // RoundedCornerShape(50) is 50 percent, so the ends are full semicircles. Clip comes
        // before the background so the gradient follows that capsule, and the border reuses the
        // same shape. Padding comes after clickable, so the whole pill, padding included, is the
        // tap target.
        Row(
            modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                .clip(shutdownShape)
                .background(Brush.linearGradient(listOf(Color(0xFFE5534B), Color(0xFFB3261E))))
                .border(1.5.dp, Color(0xFFFF8A80), shutdownShape)
                .clickable(
                    role = Role.Button,
                    onClickLabel = "Shut down ${s.name}",
                ) { c.askShutdown(s) }
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no description because the Text beside it already labels the button.
            Icon(
                imageVector = LpIcons.power,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
            Spacer(Modifier.width(6.dp))
            // The label stays on one line even in a narrow third-width slot.
            Text(
                text = "Shut down",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
