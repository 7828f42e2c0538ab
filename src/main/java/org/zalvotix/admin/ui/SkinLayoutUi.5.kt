package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

@Composable
private fun ServerGridCard(c: Controller, s: Server) {
    val reach = c.reach[s.id] ?: Reach.UNKNOWN
    val open = remember(c, s) { { c.screen = Screen.Home; c.select(s.id) } }
    LpCard(
        modifier = Modifier.fillMaxHeight()
            .clickable(onClick = open, role = Role.Button, onClickLabel = "Open ${s.name}"),
    ) {
        // Name + role sublabel.
        Row(verticalAlignment = Alignment.CenterVertically) {
            ServerIconDot(c, s, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                OneLine(s.name, MaterialTheme.typography.titleMedium)
                // A blank host falls back to the SSH alias.
                val place = s.host.ifBlank { s.sshAlias }
                OneLine(
                    listOfNotNull(roleLine(s), place).joinToString(" · "),
                    MaterialTheme.typography.bodySmall, Lp.muted,
                )
            }
        }

        VSpace(14)

        // State — the busy verb, else reachability until the chips are ready, else the first row chip.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("State", modifier = Modifier.weight(1f), color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
            val verb = c.busyVerb(s)
            when {
                // A verb starting with "Waiting" is shown as is; any other verb gets an ellipsis,
                // so "Saving" becomes "Saving…".
                verb != null -> LoadingChip(if (verb.startsWith("Waiting")) verb else "$verb…")
                !c.chipsReady(s) -> { val (col, label) = reachLook(reach); MetaChip(label, null, col) }
                else -> RowChips.of(c, s, interactive = false).firstOrNull()
                    ?.let { MetaChip(it.text, null, it.tint, onClick = it.go) }
            }
        }

        // Disk bar — the health report's worst disk, else the status one's.
        val doc = c.health.doc(s)
        // toInt truncates, so a used value of 89.9 shows as 89 and stays amber.
        val disk = doc?.worstDisk?.let { it.usedPct.toInt() to it.mount }
            ?: c.status[s.id]?.worstDisk?.let { it.pct to it.mount }
        // The bar only shows while the server is ONLINE, so an older disk reading is hidden when
        // it is offline or unknown.
        if (disk != null && reach == Reach.ONLINE) {
            val (dpct, dmount) = disk
            // Below 80 is green, 80–89 amber, and 90 or more red. For example, 85 gives amber.
            val tint = if (dpct < 80) Lp.green else if (dpct < 90) Lp.amber else Lp.red
            // The colour carries the severity; the number and the mount share the label.
            VSpace(12)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Disk", modifier = Modifier.weight(1f), color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
                Text(
                    "$dpct% of $dmount",
                    color = if (tint == Lp.green) Lp.ink else tint,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(6.dp))
            val trackShape = RoundedCornerShape(50)
            Box(
                modifier = Modifier.fillMaxWidth().height(8.dp).clip(trackShape).background(Skin.inset),
            ) {
                // The fill is clamped to 2–100%, so 0% still shows a sliver and values over 100
                // stay inside the track. For example, 0 becomes 0.02 of the width and 95 becomes
                // 0.95.
                Box(
                    modifier = Modifier.fillMaxWidth(dpct.coerceIn(2, 100) / 100f).fillMaxHeight()
                        .clip(trackShape).background(tint),
                )
            }
        }

        // The weighted spacer pushes the Open button to the card's bottom and keeps at least 14dp
        // above it.
        Spacer(Modifier.weight(1f).heightIn(min = 14.dp))
        SecondaryButton("Open", LpIcons.arrowRight, { c.screen = Screen.Home; c.select(s.id) }, modifier = Modifier.fillMaxWidth())
    }
}
