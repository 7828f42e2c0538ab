package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.KeyRow
import org.zalvotix.admin.app.SafetyChecks
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.safety.Level
import org.zalvotix.admin.safety.Finding
import org.zalvotix.admin.app.SafetySummary
import org.zalvotix.admin.app.SafetyRow
import org.zalvotix.admin.install.StepCtx

@Composable
fun SafetySection(c: Controller, s: Server) {
    // Keyed on Unit, so domains refresh once each time this section enters composition, not on
    // every server switch.
    LaunchedEffect(Unit) { c.domains.refresh() }
    // run the pending safety checks on open, and again whenever secretsRev changes
    @Suppress("UNUSED_EXPRESSION")
    run { c.secretsRev; c.settings }
    // Keyed on s.id and secretsRev, so switching server or changing secrets cancels the running
    // checks and starts them again.
    LaunchedEffect(s.id, c.secretsRev) { SafetyChecks.runPending(c, s) }
    val hub = c.safety
    val findings = hub.findings(s)
    val companies = hub.companies(s)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader(LpIcons.shield, "Safety check", "Access, backups and the companies ${s.name} relies on")
        SecurityCard(c, s)
        ChecksCard(c, s)
        // The toggle for a disk password already kept: the mode only, the password stands.
        if (c.savedUnlockInVault(s)) LpCard {
            SwitchRow(LpIcons.lock, "Unlock automatically", "Kept in LibreVault", c.diskUnlock.automatic(s),
                { c.diskUnlock.setAutomatic(s, it) }, first = true)
        }
        KeyHealthCard(c, s)
        // keys due for a refresh are listed here, pointing to where to refresh them
        val stale = c.settings.enrolled.filter { c.sshRefresh.due(it) }.map { "${it.name} (SSH key)" } +
            c.settings.vpnDevices.filter { c.keyRefresh.due(it) }.map { "${it.name} (VPN key)" }
        // Nothing is drawn when no enrolled SSH key or VPN device is due.
        if (stale.isNotEmpty()) {
            NoteLine("Due for a refresh: ${stale.joinToString(", ")}. Refresh them on the SSH keys page and in People.", Lp.amber, LpIcons.key)
        }
        val world = hub.world(s)
        val bad = findings.filter { it.level != Level.OK }
        // The card is strong only on a WARN, but bad counts every non-OK level, so the subtitle
        // can show while the card stays plain.
        LpCard(highlight = findings.any { it.level == Level.WARN }) {
            // the subtitle only shows when some finding is not OK
            CardTitle(LpIcons.compass, "Who holds what", if (bad.isEmpty()) null else NeedsCount.needWords(bad.size)) {
                Text(plural(companies.size, "company", "companies"), fontSize = 12.sp)
            }
            // Entries with nothing to show are dropped. Server names only the first server's
            // company, and Domain uses DNS, falling back to the registrar. Backups joins storage
            // with the companies of backup servers, minus blanks and duplicates.
            listOfNotNull(
                world.servers.firstOrNull()?.let { Triple("Server", LpIcons.server, listOf(it.company)) },
                world.domains.mapNotNull { it.dns ?: it.registrar }.distinct().takeIf { it.isNotEmpty() }
                    ?.let { Triple("Domain", LpIcons.globe, it) },
                (world.storage + world.servers.filter { it.isBackup }.map { it.company })
                    .filter { it.isNotBlank() }.distinct().takeIf { it.isNotEmpty() }
                    ?.let { Triple("Backups", LpIcons.drive, it) },
            ).forEachIndexed { i, h -> EntryBox(gap = i == 0) { holdBody(h) } }
            for (f in bad) {
                EntryBox { findingBody(f, c, s) }
            }
            if (companies.isNotEmpty()) {
                // pick a company to see what would happen if it stopped
                var pick by remember(s.id) { mutableStateOf(false) }
                // A what-if company left over from another server is ignored unless it is among
                // this server's companies.
                val chosen = hub.whatIfCompany?.takeIf { it in companies }
                // The pick flag is remembered per s.id, so an open picker closes when the server
                // changes.
                EntryBox(gap = true, modifier = Modifier.clickable(role = Role.DropdownList) { pick = true }) { pickBody(chosen) }
                // With no company chosen, the sheet gets an empty string as its current value.
                if (pick) OptionSheet("If this company stopped",
                    companies.map { PickOption(it, it, LpIcons.server) { optionBody(it) } },
                    chosen ?: "", { pick = false }) { name -> hub.whatIfCompany = name; pick = false }
                if (chosen != null) {
                    val o = hub.outcome(chosen, s)
                    for (l in o.lose) EntryBox { loseBody(l) }
                    for (k in o.keep) EntryBox { keepBody(k) }
                    for (t in o.sentences) EntryBox { sentenceBody(t) }
                }
            }
        }
    }
}

@Composable
private fun ChecksCard(c: Controller, s: Server) {
    // The undo and allow calls below act on this installer context, not on the server directly.
    val x = c.installer.ctxFor(s)
    val sum = SafetyChecks.of(c, s)
    // nothing is drawn when there are no checks
    if (sum.rows.isEmpty()) return
    var open by remember { mutableStateOf<String?>(null) }
    LpCard(highlight = sum.toLookAt > 0) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            ChecksHeader(sum, x)
        }
        sum.rows.forEachIndexed { i, r ->
            EntryBox(gap = i == 0, modifier = Modifier.clickable {
                // a passed row that was not just allowed opens its step,
                // any other row opens the panel that explains it
                if (r.passed && !r.allowed) c.installer.openStep(s, r.step.id) else open = r.step.id
            }) { CheckRowBody(r) }
        }
    }
    // open is a step id remembered without a key. If that step is no longer among the rows, no
    // dialog or sheet is drawn.
    val row = sum.rows.find { it.step.id == open }
    if (row != null) {
        val title = row.step.title
        if (row.allowed) {
            // an allowed row only gets a short explanation and an undo
            LpDialog(title, { open = null }, confirm = { LpTextButton({ SafetyChecks.undo(x, row.step); open = null }) { Text("Undo") } }) {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                    Fact(row.finding ?: "Fine by you", LpIcons.check, Lp.green)
                    Fact("It counts as passed", LpIcons.check)
                    Fact("If something new goes wrong with it, it will ask again", LpIcons.refresh)
                }
            }
        } else {
            LpSheet(title, null, { open = null }, icon = stepIconOf(row.step.id)) {
                // what it checks, what is wrong and what Fix does
                Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                    PageRow(LpIcons.search, "What it checks", SafetyChecks.whatItChecks(row.step.id), TileTone.BLUE)
                    PageRow(LpIcons.alert, "What is wrong", SafetyChecks.whatIsWrong(row), TileTone.AMBER)
                    PageRow(LpIcons.wrench, "What Fix it does", SafetyChecks.whatFixDoes(row.step.id), TileTone.GREEN)
                    ButtonRow(buildList<Btn> {
                        // The sheet closes before the step opens, so the two never show at once.
                        add(Btn("Fix it", LpIcons.wrench, PillStyle.PRIMARY) { open = null; c.installer.openStep(s, row.step.id) })
                        // allowing is offered only where canAllow says so
                        if (SafetyChecks.canAllow(row.step, row.status)) {
                            add(Btn("This is fine for me", LpIcons.check, style = PillStyle.POSITIVE) { SafetyChecks.allow(x, row.step, row.status); open = null })
                        }
                    })
                }
            }
        }
    }
}

@Composable
private fun CompanyChip(name: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Row(Modifier.clip(shape).background(if (selected) Lp.cyanSoft else Skin.field)
        .border(1.dp, if (selected) Lp.cyan else Skin.fieldEdge, shape).clickable(onClick = onClick)
        .padding(start = 8.dp, end = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Home gets no provider logo
        if (name != "Home") {
            ProviderLogo(name, 22.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(name, color = if (selected) Lp.ink else Lp.ink.copy(alpha = 0.85f),
            fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

@Composable
private fun KeyHealthCard(c: Controller, s: Server) {
    val rows = c.keyHealth.rows(s)
    if (rows.isEmpty()) return
    val renewing = rows.count { it.renewWanted }
    LpCard(highlight = renewing > 0) {
        // The subtitle names the server only when something needs renewing.
        CardTitle(LpIcons.key, "Key health", when (renewing) {
            0 -> "All in good shape"
            1 -> "${s.name} · 1 to renew"
            else -> "${s.name} · $renewing to renew"
        }) {
            Icon(LpIcons.refresh, null, Modifier.size(18.dp))
        }
        rows.forEachIndexed { i, r ->
            // a disk row shows busy while a renew run is going for this server
            val busy = r.kind == KeyRow.Kind.DISK && c.keyHealth.runs[s.id]?.running == true
            ActionRowLike(i == 0, when (r.kind) {
                KeyRow.Kind.DISK -> LpIcons.key
                KeyRow.Kind.MISSING -> LpIcons.warn
                else -> LpIcons.shield
            }, r.title, r.line, r.renewWanted, busy, canOpen = r.kind == KeyRow.Kind.DISK) {
                // MISSING rows jump to the Keys section and DISK rows open the key health page.
                // Any other kind starts a renew in c.scope rather than a scope tied to this
                // composable.
                if (r.kind == KeyRow.Kind.MISSING) c.openSection(s, ServerSection.KEYS)
                else if (r.kind == KeyRow.Kind.DISK) c.keyHealth.open(s)
                else c.scope.launch { renewKeyHealth(c) }
            }
        }
        // extra disk passwords that nobody holds, with a way to review them
        c.keyHealth.extrasFound[s.id]?.takeIf { it > 0 }?.let { n ->
            ActionRow(
                LpIcons.warn,
                "${plural(n, "extra password", "extra passwords")} on ${s.name}'s disks that nobody has",
                "Review and remove it on its own page",
                "Review",
                LpIcons.arrowRight,
                onClick = { c.keyHealth.open(s) },
                tint = Lp.amber,
            )
        }
    }
}

@Composable
private fun ActionRowLike(first: Boolean, icon: ImageVector, title: String, line: String, renew: Boolean, busy: Boolean, canOpen: Boolean = false, onRenew: () -> Unit) {
    // while a renew runs, its busy state shows in the Renew button
    SRow(icon, title, line, first, if (renew) Lp.orange else Lp.green) {
        // Order matters: a row that wants renewing shows Renew even when it could also open. For a
        // DISK row both buttons call the same onRenew, which opens the key page.
        when {
            // Only the Renew button shows the busy state. Check and the check icon never do.
            renew -> PillButton("Renew", LpIcons.refresh, onRenew, style = PillStyle.PRIMARY, busy = busy, busyLabel = "Renewing…")
            canOpen -> PillButton("Check", LpIcons.search, onRenew, style = PillStyle.OUTLINED)
            else -> Icon(LpIcons.check, "Fine", Modifier.size(20.dp), Lp.green)
        }
    }
}

/** One holding of the server: what it is, its icon and the companies that hold it. */
@Composable
private fun holdBody(h: Triple<String, ImageVector, List<String>>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(h.second, null, Modifier.size(20.dp), tint = Lp.cyan)
        Spacer(Modifier.width(12.dp))
        Text(h.first, Modifier.weight(1f), color = Lp.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Text(h.third.joinToString(", "), color = Lp.muted, fontSize = 13.sp)
    }
}

/** A finding that is not OK: its title in the colour of its level, what it means and where the fix is. */
@Composable
private fun findingBody(f: Finding, c: Controller, s: Server) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(f.title, color = if (f.level == Level.WARN) Lp.amber else Lp.cyan, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(f.text, color = Lp.ink, fontSize = 13.sp)
        f.fix?.let { Text(it, color = Lp.muted, fontSize = 13.sp) }
    }
}

/** The what-if picker's face: the company picked, or an invitation to pick one. */
@Composable
private fun pickBody(chosen: String?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(LpIcons.compass, null, Modifier.size(20.dp), tint = Lp.cyan)
        Spacer(Modifier.width(12.dp))
        Text("If ${chosen ?: "a company"} stopped", Modifier.weight(1f), color = Lp.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Icon(LpIcons.chevronDown, null, Modifier.size(18.dp), tint = Lp.muted)
    }
}

/** The mark of a company in the what-if picker. */
@Composable
private fun optionBody(company: String) {
    ProviderLogo(null, 24.dp, company)
}

/** Something that would be lost with the company. */
@Composable
private fun loseBody(l: String) {
    TickLine(l, LpIcons.x, Lp.red)
}

/** Something that is carried over unchanged. */
@Composable
private fun keepBody(k: String) {
    TickLine(k, LpIcons.check, Lp.green)
}

/** One sentence of what would happen. */
@Composable
private fun sentenceBody(t: String) {
    Text(t, color = Lp.ink, fontSize = 13.sp)
}

/** The head of the checks card: how far the checks got, and the verdict once all of them ran. */
@Composable
private fun ChecksHeader(sum: SafetySummary, x: StepCtx) {
    CardTitle(LpIcons.shield, "Checks", sum.line) {
        sum.chip?.let { (text, good) -> Tag(text, if (good) Lp.green else Lp.amber) }
    }
}

/** One check: the step's icon in the colour of what it found, its title and where it stands. */
@Composable
private fun CheckRowBody(r: SafetyRow) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(stepIconOf(r.step.id), null, Modifier.size(20.dp), tint = stateTint(r.status))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(r.step.title, color = Lp.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            val line = when {
                r.allowed -> "Fine by you"
                !r.checked -> "Not checked yet"
                else -> r.finding ?: if (r.passed) "Passes" else "To do"
            }
            Text(line, color = Lp.muted, fontSize = 12.5.sp)
        }
        Icon(
            if (r.toLookAt) LpIcons.warn else if (r.passed) LpIcons.checkCircle else LpIcons.chevronRight, null,
            Modifier.size(18.dp), tint = if (r.toLookAt) Lp.amber else if (r.passed) Lp.green else Lp.muted,
        )
    }
}
