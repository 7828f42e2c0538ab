/*
 * Renders a server's recovery card from per-server state that the Controller keeps in maps keyed
 * by server id: `backIn.fixing`, `steps`, `percent`, `failure`, `askCode` and `waysOpen`. When
 * recovery is open the card hands over to `RecoverCard`; otherwise it re-runs `look` and
 * `diagnose` whenever the server's inputs change. While a fix runs it shows progress and steps;
 * otherwise it shows the checked lines, then any notes, the main action, an optional pair-code
 * panel and a foldable list of other ways in. `PairCodeBox` drives `c.pair` through its phases and
 * closes itself once pairing is done.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LineState
import org.zalvotix.admin.app.PairPhase
import org.zalvotix.admin.app.WayLine
import org.zalvotix.admin.model.Server

/**
 * Turns the icon names carried by model entries into vectors; any other name, such as "link",
 * falls back to the right arrow.
 */
private fun iconByName(n: String): ImageVector = when (n) {
    "fix" -> LpIcons.wrench; "key" -> LpIcons.key; "power" -> LpIcons.power
    "trash" -> LpIcons.trash; "refresh" -> LpIcons.refresh; "monitor" -> LpIcons.monitor
    else -> LpIcons.arrowRight
}

@Composable
fun StateBadge(state: LineState, spinning: Boolean = false) {
    // Branch order matters: spinning wins over the state, so a BAD step that is spinning shows the
    // cyan refresh icon, not the red cross.
    val (icon, tint) = when {
        spinning           -> LpIcons.refresh to Lp.cyan
        state == LineState.OK  -> LpIcons.check to Lp.green
        state == LineState.BAD -> LpIcons.x to Lp.red
        else               -> LpIcons.clock to Lp.muted
    }
    Box(Modifier.size(32.dp).iconBoxFill(tint, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(17.dp).spin(spinning), tint = chipInk(tint, Look.palette))
    }
}

/**
 * One status row: a badge, a bold title, an optional muted subtitle and an optional trailing slot,
 * which gets an 8dp gap only when it is given.
 */
@Composable
fun LineBox(
    state: LineState, title: String, sub: String?,
    spinning: Boolean = false,
    end: (@Composable () -> Unit)? = null,
) {
    EntryBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StateBadge(state, spinning)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = Lp.strong,
                     style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
                // Null or blank subtitles are dropped, so the row has no empty second line.
                if (!sub.isNullOrBlank())
                    Text(sub, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
            }
            if (end != null) { Spacer(Modifier.width(8.dp)); end() }
        }
    }
}

@Composable
fun BackInCard(c: Controller, s: Server, askRemove: () -> Unit, modifier: Modifier = Modifier) {
    val b = c.backIn
    // Recovery takes over the whole card, and the early return comes before the LaunchedEffect, so
    // no look or diagnosis is started from here while recovery is open.
    if (c.recovery.isOpen(s)) { RecoverCard(c, s); return }
    if (!b.shows(s)) return

    // Fresh eyes whenever this server's look inputs change.
    LaunchedEffect(s.id, c.reach[s.id], c.sshMode[s.id], c.secretsRev) {
        // Any key change cancels the running effect and starts a new one; `secretsRev` is not per
        // server, so a secrets change re-runs this for every card shown.
        b.look(s)
        c.recover.diagnose(s)
    }
    val m = b.model(s)
    val busy = b.fixing[s.id] == true
    val steps = b.steps[s.id]

    LpCard(modifier, highlight = true) {
        // The badge sums up the lines: any BAD gives BAD, all OK gives OK, and anything else gives
        // WAIT, e.g. [OK, WAIT] gives WAIT; the isNotEmpty guard keeps an empty list, where all()
        // is true, at WAIT.
        CardTitle(
            if (busy) LpIcons.wrench else if (m.serverOff) LpIcons.power else LpIcons.key,
            if (busy) "Fixing it" else m.headline, null,
            info = {
                StateBadge(
                    if (m.lines.any { it.state == LineState.BAD }) LineState.BAD
                    else if (m.lines.isNotEmpty() && m.lines.all { it.state == LineState.OK }) LineState.OK
                    else LineState.WAIT
                )
            },
        )

        // `&&` binds tighter than `||`, so steps show while busy, or after a fix that left both
        // steps and a failure; otherwise the checked lines show.
        if (busy || steps != null && b.failure[s.id] != null) {
            VSpace(12)
            // A null percent counts as 5, so the bar starts at 0.05 instead of empty; it is drawn
            // only while busy.
            val p = b.percent[s.id]; if (busy) LinearProgressIndicator(
                progress = { (p ?: 5) / 100f },
                Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                color = Lp.cyan, trackColor = Lp.cyan.copy(0.20f),
            )
            val st = steps ?: emptyList()
            // The current step is a WAIT step whose earlier steps are all OK; with [OK, OK, WAIT,
            // WAIT] only index 2 gets "Now" and spins, and after a BAD step none does.
            st.forEachIndexed { i, step ->
                LineBox(step.state, step.title, if (busy && step.state == LineState.WAIT && st.take(i).all { it.state == LineState.OK }) "Now" else null,
                    spinning = busy && step.state == LineState.WAIT && st.take(i).all { it.state == LineState.OK })
            }
        } else {
            Text("WHAT WE CHECKED", Modifier.padding(start = 4.dp, top = 14.dp),
                 color = Lp.muted, fontSize = 11.5.sp,
                 fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            // The placeholder shows when there are no lines yet, or while diagnosis for this
            // server runs with no result; any lines are still listed below it.
            if (m.lines.isEmpty() || (c.recover.working == s.id && c.recover.diag[s.id] == null))
                NoteLine("Looking at what answers…", Lp.cyan, LpIcons.clock)
            m.lines.forEach { LineBox(it.state, it.title, it.sub) }
        }

        // The failure note appears in both branches, under either the steps or the checked lines.
        b.failure[s.id]?.let { VSpace(10); NoteLine(it, Lp.amber, LpIcons.warn) }

        // The PIN panel shows only when the setup's pending pin belongs to this server.
        c.setup.pin?.takeIf { it.serverId == s.id }?.let {
            VSpace(10); PinBox(c, s, it)
        }
        ChangeBox(c, s, true)
        // The main action is hidden while a fix runs, so it cannot be tapped again mid-fix.
        if (!busy) {
            VSpace(14)
            PillButton(m.main.label, iconByName(m.mainIcon), m.main.run, Modifier.fillMaxWidth(), PillStyle.FILLED)
        }

        // `close` removes the key rather than setting it to false; either way the panel stays
        // hidden until `askCode` is true again.
        if (b.askCode[s.id] == true && !busy) {
            VSpace(12)
            PairCodeBox(c, s) { b.askCode.remove(s.id) }
        }

        VSpace(10)
        // Fold state is kept on the controller per server, not in remember, so it lasts as long as
        // the controller keeps it; each tap writes the flipped value back.
        val open = b.waysOpen[s.id] == true
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .clickable(role = Role.Button) { b.waysOpen[s.id] = !open }
                .heightIn(min = 44.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(LpIcons.key, null, Modifier.size(20.dp), tint = Lp.cyan)
            Spacer(Modifier.width(10.dp))
            Text("Other ways in", Modifier.weight(1f), color = Lp.strong,
                 style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            Icon(if (open) LpIcons.chevronUp else LpIcons.chevronDown, null,
                 Modifier.size(22.dp), tint = Lp.faint)
        }
        if (open) {
            (m.ways + WayLine("remove", "trash", "Remove this server", "It is only forgotten here", null) {
                askRemove()
            }).forEach { w ->
                EntryBox {
                    // The whole row is the tap target, and the subtitle is shown as is, with no
                    // blank check unlike LineBox.
                    Row(Modifier.fillMaxWidth().clickable(onClick = w.run),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(iconByName(w.icon), null, Modifier.size(20.dp), tint = Lp.cyan)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(w.title, color = Lp.strong, style = MaterialTheme.typography.bodyLarge)
                            Text(w.sub, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PairCodeBox(c: Controller, s: Server, close: () -> Unit) {
    // The typed link lives only while this panel is composed and is trimmed on every edit.
    var link by remember { mutableStateOf("") }
    val h = c.pair
    val working = h.phase == PairPhase.WORKING
    InsetPanel {
        Text("Pair again with a code", style = MaterialTheme.typography.titleMedium)
        Text("Paste the link or the code from ${s.name}. One tap on the PC or another paired device makes one.",
             color = Lp.muted, style = MaterialTheme.typography.bodySmall)
        LpField("", link, { link = it.trim() }, placeholder = "Pairing link or code")
        // No message shows while IDLE; FAILED shows it in red with `advice()`, and other phases
        // show it as cyan info.
        if (h.message.isNotBlank() && h.phase != PairPhase.IDLE) {
            if (h.phase == PairPhase.FAILED)
                NoteLine(h.message, Lp.red, LpIcons.warn, h.advice())
            else
                NoteLine(h.message, Lp.cyan, LpIcons.infoCircle)
        }
        // The first paired address is passed along, or an empty string when the server has none;
        // the button stays disabled until a link is typed.
        PillButton(if (working) "Pairing…" else "Pair", LpIcons.link,
            { h.accept(link, s.paired?.addresses?.firstOrNull() ?: "") },
            Modifier.fillMaxWidth(), PillStyle.FILLED, enabled = link.isNotBlank(), busy = working)
        // The effect is keyed on phase, so it starts once per entry into DONE; after 900 ms it
        // closes the panel and then resets the pair state, and leaving DONE first cancels it.
        if (h.phase == PairPhase.DONE) {
            LaunchedEffect(h.phase) {
                kotlinx.coroutines.delay(900); close(); h.reset()
            }
        }
    }
}
