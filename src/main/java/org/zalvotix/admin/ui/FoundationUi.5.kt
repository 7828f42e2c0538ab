package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.EnrollHub
import org.zalvotix.admin.app.RowState
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.Fmt

@Composable
fun FoundationPage(c: Controller) {
    // The value is discarded; only the read matters, so this page depends on secretsRev and
    // redraws when it changes.
    @Suppress("UNUSED_EXPRESSION") c.secretsRev
    val s = c.settings
    val scope = rememberCoroutineScope()
    var note by remember { mutableStateOf("") }

    LibreVaultLine(c, "passwords and keys")

    // "!= true" keeps servers with no paired value as well as those whose paired value is not a
    // member.
    val mine = c.servers.filter { p -> p.paired?.isMember() != true }

    LpCard {
        CardTitle(
            LpIcons.server, "Every server",
            if (c.patrol.running) "Checking…" else "Your way in to each one"
        ) { everyServerTrailing(c) }
        VSpace(6)
        mine.forEachIndexed { i, x ->
            val (line, ok) = serverKeysLine(c, x)
            EntryBox(first = i == 0, modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button) {
                // The screen is switched to Home first so the opened section is visible.
                c.screen = Screen.Home; c.openSection(x, ServerSection.KEYS)
            }) {
                serverEntryContent(x, ok, line)
            }
        }
        VSpace(10)
        // Any key due for renewal turns the summary orange with a key icon; otherwise it is green
        // with a check.
        c.keyHealth.toRenewAll().let { stale ->
            NoteLine(c.keyHealth.line(), if (stale > 0) Lp.orange else Lp.green,
                if (stale > 0) LpIcons.key else LpIcons.checkCircle)
            VSpace(10)
        }

        PillButton("Check and fix now", LpIcons.refresh, { c.patrol.runNow() },
            Modifier.fillMaxWidth(), PillStyle.FILLED, loading = c.patrol.running,
            loadingText = "Checking…")

        c.patrol.shownFailures().takeIf { it.isNotEmpty() }?.let { problems ->
            VSpace(8)
            problems.forEach { IconRow(LpIcons.warn, Lp.amber, it) }
        }
        if (c.patrol.fixed.isNotEmpty()) {
            VSpace(8)
            c.patrol.fixed.forEach { IconRow(LpIcons.checkCircle, Lp.green, it) }
        } else if (c.patrol.lastRun > 0 && !c.patrol.running) {
            VSpace(8)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(LpIcons.checkCircle, null, tint = Lp.green, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(8.dp))
                Text("Last check ${Fmt.ago(c.patrol.lastRun, c.p.now())}",
                    color = Lp.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // This device.
    LpCard {
        val me = c.enroll.me()
        // Both the count and the missing list cover only the servers listed above, not member
        // pairings.
        val onCount = mine.count { x -> c.enroll.enrolledOn(x) }
        val missing = mine.filter { x -> !c.enroll.enrolledOn(x) }
        var showFp by remember { mutableStateOf(false) }

        CardTitle(
            if (c.p.device.kind == "android") LpIcons.phone else LpIcons.monitor,
            "This ${here(c)}",
            if (me != null) "On $onCount of ${mine.size} servers" else "Not on any server yet")

        c.enroll.devicePublic(false)?.let { pub ->
            val fp = KeyFacts.parsePub(pub, c.p.crypto)?.fp ?: ""
            // The third space-separated field of a public key line is its name.
            val comment = pub.trim().split(' ').getOrNull(2)
            val clip = LocalClipboardManager.current
            EntryBox(first = false,
                modifier = Modifier.clip(RoundedCornerShape(14.dp))
                    .clickable(role = Role.Button) { showFp = !showFp }) {
                KeyPanelContent(c, pub, fp, comment, showFp, clip)
            }
        }

        if (c.enroll.rows.isNotEmpty()) {
            VSpace(6)
            c.enroll.rows.forEach { row ->
                val (icon, tint) = when (row.state) {
                    RowState.DONE -> LpIcons.checkCircle to Lp.green
                    RowState.FAILED -> LpIcons.warn to Lp.red
                    else -> LpIcons.clock to Lp.faint
                }
                IconRow(icon, tint, row.name,
                    detail = row.message.ifBlank { null })
            }
        }

        val busy = c.enroll.phase == EnrollHub.Phase.RUNNING
        if (missing.isNotEmpty()) {
            VSpace(10)
            // While enrolment runs, "Adding…" replaces the server-specific label.
            val label = when {
                busy -> "Adding…"
                missing.size == 1 -> "Add this ${here(c)} to ${missing.first().name}"
                else -> "Add this ${here(c)} to ${missing.size} servers"
            }
            PillButton(label, LpIcons.plus,
                {
                    // One missing server goes through addMissingKeys; two or more use the hub's
                    // enrolAll.
                    if (missing.size == 1) c.scope.launch { addMissingKeys(c, missing) }
                    else c.enroll.enrolAll()
                },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY, loading = busy)
        }

        // Every device you enrolled, not only this one.
        if (c.settings.enrolled.size > 1) {
            VSpace(14)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Your devices", modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium)
                InfoButton("Your devices",
                    "Every device you enrolled. If one is lost or stolen, Revoke takes its " +
                    "SSH key and its VPN device off all your servers, after showing you what changes on each.")
            }
            DeviceRegisterRows(c, c.settings.enrolled)
        }
    }

    // Messages from the PC card land in note, shown at the bottom of the page.
    if (c.p.device.hasSshConfig) PcCard(c) { note = it }

    KeyRegisterCard(c)

    if (c.settings.vpnLog.isNotEmpty()) {
        LpCard {
            CardTitle(LpIcons.list, "VPN log",
                plural(c.settings.vpnLog.size, "entry", "entries"))
            VSpace(8)
            // Shows at most the eight newest entries, newest first.
            c.settings.vpnLog.takeLast(8).reversed().forEach { e ->
                val t = e.substringBefore(' ').toLongOrNull() ?: 0L
                IconRow(LpIcons.clock, Lp.faint, e.substringAfter(' '),
                    detail = if (t > 0) Fmt.ago(t, c.p.now()) else null)
            }
        }
    }

    if (note.isNotBlank()) NoteLine(note, Lp.amber, LpIcons.infoCircle)
}
