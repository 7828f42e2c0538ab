/*
 * Builds the first-run screen for a server from the plan the controller's first-run helper
 * returns. The plan's phase picks the header's accent colour and icon, and each plan row is drawn
 * as a numbered entry with a status badge, a title, a status line and an optional button. Button
 * clicks go through firstRunAction, which acts only on the vault step and chooses install, set up
 * or unlock from the button's label. FirstRunMark draws the round badge for each row's mark.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.FirstMark
import org.zalvotix.admin.app.FirstPhase
import org.zalvotix.admin.app.FirstRow
import org.zalvotix.admin.app.FirstStep
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.model.Server

/**
 * Renders the first-run plan of [s] as a page. Shows nothing while there is no plan.
 */
@Composable
fun FirstRunPage(c: Controller, s: Server, now: Long) {
    // A null plan makes the composable return before emitting anything. The plan is asked for
    // again on each recomposition with the given time.
    val p = c.firstRun.plan(s, now) ?: return
    val accent = when (p.phase) {
        FirstPhase.READY -> Lp.green
        FirstPhase.STUCK -> Lp.amber
        FirstPhase.WORKING -> Lp.cyan
    }
    val icon = when (p.phase) {
        FirstPhase.READY -> LpIcons.checkCircle
        FirstPhase.STUCK -> LpIcons.alert
        // While working, the icon follows the device kind: exactly "android" shows the phone icon,
        // and any other kind shows the server icon.
        FirstPhase.WORKING -> if (c.p.device.kind == "android") LpIcons.phone else LpIcons.server
    }

    PageState(
        icon = icon,
        title = p.title,
        body = p.line,
        tone = accent,
    )

    LpCard {
        CardTitle(LpIcons.list, "Steps", p.summary)
        Spacer(Modifier.height(Dim.headerGap))
        // The index is zero-based, so the badge number is i + 1. The first row shows 1.
        p.rows.forEachIndexed { i, r -> EntryBox() {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FirstRunMark(r.mark, i + 1)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(r.title, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
                        // Failed rows use amber text, the same colour as their badge fill.
                        Text(r.line, color = if (r.mark == FirstMark.FAILED) Lp.amber else Lp.muted,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
                // A row gets a button only when it has an action. Its label both sets the style,
                // with a label starting "Install" drawn as positive, and decides what
                // firstRunAction does, so label wording and dispatch must stay in step.
                r.action?.let { a ->
                    PillButton(a, LpIcons.libreVault, { firstRunAction(c, r) }, Modifier.fillMaxWidth(),
                        style = if (a.startsWith("Install")) PillStyle.POSITIVE else PillStyle.PRIMARY)
                }
            }
        } }
    }
}

/**
 * The vault row's button opens LibreVault setup, unlock or install; other rows do nothing.
 */
private fun firstRunAction(c: Controller, r: FirstRow) {
    if (r.step != FirstStep.VAULT) return
    val a = r.action ?: ""
    // Labels are matched in order. A label starting "Install" installs. A label starting "Set up",
    // or exactly "Get my Keyring", opens setup. Any other label unlocks.
    when {
        a.startsWith("Install") -> LibreVaultNeeded.install(c)
        a.startsWith("Set up") || a == "Get my Keyring" -> LibreVaultNeeded.setUp(c)
        else -> LibreVaultNeeded.unlock(c)
    }
}

@Composable
private fun FirstRunMark(mark: FirstMark, n: Int) {
    // WORKING and WAITING marks fall to the else branch and get the muted colour.
    val c = when (mark) {
        FirstMark.DONE -> Lp.green
        FirstMark.ACTION -> Lp.orange
        FirstMark.FAILED -> Lp.amber
        else -> Lp.muted
    }
    // The box is clipped to a circle before the fill is drawn, so the 32 dp badge comes out round.
    Box(Modifier.size(32.dp).clip(CircleShape).iconBoxFill(c, CircleShape), contentAlignment = Alignment.Center) {
        when (mark) {
            FirstMark.DONE -> Icon(LpIcons.check, "Done", Modifier.size(16.dp), tint = chipInk(c, Look.palette))
            FirstMark.ACTION -> Icon(LpIcons.wrench, "To finish", Modifier.size(15.dp), tint = chipInk(c, Look.palette))
            FirstMark.FAILED -> Icon(LpIcons.alert, "Stopped", Modifier.size(16.dp), tint = chipInk(c, Look.palette))
            FirstMark.WORKING -> LoadingDot(size = 18.dp)
            // Only waiting rows show their step number. Working rows show a LoadingDot instead.
            FirstMark.WAITING -> Text("$n", style = chipText(13.sp, FontWeight.Bold), color = Lp.muted)
        }
    }
}
