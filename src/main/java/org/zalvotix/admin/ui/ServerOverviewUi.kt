package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.app.BackupLine
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.health.SecurityView
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.status.SshMode

/** Tint for a usage percentage: faint when unknown, red from 95%, amber from 85%, otherwise green. */
fun pctTint(pct: Int?): Color =
    when { pct == null -> Lp.faint; pct >= 95 -> Lp.red; pct >= 85 -> Lp.amber; else -> Lp.green }

/**
 * The resources mark and note from the readings: BAD once the disk, memory or processor
 * reaches 95% or an app is not healthy, LOOK when the disk or memory reaches 85%,
 * otherwise NONE with no note.
 */
fun resourceLook(disk: Int?, mem: Int?, cpu: Int?, unhealthy: Int): Pair<StatusLine.Mark, String?> {
    // A missing reading counts as 0, so it never trips a limit. The processor only has a 95% limit
    // and never reaches LOOK.
    val bad = listOfNotNull(
        if ((disk ?: 0) >= 95) "The disk is almost full" else null,
        if ((mem ?: 0) >= 95) "Memory is almost used up" else null,
        if ((cpu ?: 0) >= 95) "The processor is flat out" else null,
        if (unhealthy > 0) (if (unhealthy == 1) "1 app is not healthy" else "$unhealthy apps are not healthy") else null,
    )
    // BAD returns before the 85% checks, so its note never carries the softer warnings. With disk
    // 90, memory null and CPU 99 the note is just "The processor is flat out".
    if (bad.isNotEmpty()) return StatusLine.Mark.BAD to bad.joinToString(" · ")
    val look = listOfNotNull(
        if ((disk ?: 0) >= 85) "The disk is getting full" else null,
        if ((mem ?: 0) >= 85) "Memory is getting full" else null,
    )
    if (look.isNotEmpty()) return StatusLine.Mark.LOOK to look.joinToString(" · ")
    return StatusLine.Mark.NONE to null
}

/**
 * The status lines of a server's overview: Resources and Security (when status checks are on),
 * Backups (unless the server is itself a backup server) and Software (unless it is a member
 * and the add section is hidden). A server without SSH gets no lines.
 */
fun statusLines(c: Controller, s: Server): List<StatusLine> {
    val out = mutableListOf<StatusLine>()
    // A server without SSH gets no lines at all, Backups included.
    if (!c.hasSsh(s)) return out
    // A paired member never gets the Software line.
    val isBackupHost = s.paired?.isMember == true
    val st = c.status[s.id]

    // Resources: the last readings off the box; a reading that is missing gets no part and no chip.
    if (c.settings.statusChecks && st != null) {
        val worstDisk = st.worstDisk
        val (mark, rnote) = resourceLook(worstDisk?.pct, st.memUsedPct, st.cpuPct, st.unhealthy)
        val parts = listOfNotNull(
            st.worstDisk?.let { "Disk ${it.pct}%" },
            st.memUsedPct?.let { "memory $it%" },
            st.cpuPct?.let { "CPU $it%" },
            st.uptimeSec?.let { "up ${Fmt.span(it)}" },
        )
        // With no readings at all there is no Resources line, even when `unhealthy` alone would
        // have marked it BAD.
        if (parts.isNotEmpty()) {
            // Capitalises the first part shown, so "memory 40%" becomes "Memory 40%" when there is
            // no disk reading.
            val text = parts.joinToString(" · ").replaceFirstChar { it.uppercase() }
            // Chip order differs from the text, with uptime first. The CPU chip is red from 95%
            // and otherwise green, with no amber step.
            val chips = listOfNotNull(
                st.uptimeSec?.let { sec -> StatusChip("Up " + Fmt.span(sec), LpIcons.clock, if (st.restartNeeded) Lp.amber else Lp.green, lead = true, key = "Up", value = Fmt.span(sec)) },
                st.cpuPct?.let { cpu -> StatusChip("CPU $cpu%", LpIcons.gear, if (cpu >= 95) Lp.red else Lp.green, section = ServerSection.HEALTH, key = "CPU", value = "$cpu%") },
                st.memUsedPct?.let { mem -> StatusChip("Memory $mem%", LpIcons.activity, pctTint(mem), section = ServerSection.HEALTH, key = "Memory", value = "$mem%") },
                st.worstDisk?.let { d -> StatusChip("Disk ${d.pct}%", LpIcons.drive, pctTint(d.pct), target = ChipTarget.DISK, key = "Disk", value = "${d.pct}%") },
            )
            out += StatusLine("Resources", LpIcons.activity, text, mark, ServerSection.HEALTH, note = rnote, chips = chips)
        }
    }

    // Security: what the SSH handshake and the checks found, in plain words.
    val mode = c.backIn.shownMode(s)
    // `&&` binds tighter than `||`, so this reads `st != null || (mode is neither NOT_TRIED nor
    // OK)`. A failed sign-in shows the Security line even before any status has arrived.
    if (c.settings.statusChecks && (st != null || mode != SshMode.NOT_TRIED && mode != SshMode.OK)) {
        val now = st?.lp
        val checkingNow = Gate.checking(c, s)
        // A sign-in problem is named in words; while a check is running there is none yet.
        val problem = if (checkingNow) null else when (mode) {
            // A locked key that is only waiting on the vault is not named as a problem; the SSH
            // chip below covers that wait.
            SshMode.KEY_LOCKED -> if (c.signInWaitsVault(s.id)) null else "SSH key locked"
            SshMode.AUTH_FAILED -> "Login refused"
            SshMode.HOSTKEY -> "Server identity not trusted"
            else -> null
        }
        val checks = NeedsCount.safety(c, s)
        val look = problem != null || glanceLook(c, s) || st?.restartNeeded == true || osUpdateFailing(now?.osUpdateResult) ||
            (now?.crowdsecInstalled == true && now.crowdsecRunning != true)
        val parts = listOfNotNull(
            problem,
            now?.takeIf { it.crowdsecInstalled == true }?.let { n ->
                if (n.crowdsecRunning == true) "CrowdSec on" + (n.crowdsecDecisions?.takeIf { it > 0 }?.let { " · $it blocked" } ?: "")
                else "CrowdSec stopped"
            },
            st?.takeIf { it.restartNeeded }?.let { "Restart needed" },
            checks.takeIf { it > 0 }?.let { NeedsCount.needWords(it) },
            if (c.bank.findings(s) == null && problem == null) {
                // No findings yet: either the read failed or it has not come back.
                val tried = c.bank.lookFailed[s.id] == true && !checkingNow
                if (tried) "Couldn't check keys" else "Checking keys…"
            } else null,
        )
        val secChips = listOfNotNull(
            problem?.let { StatusChip(it, LpIcons.warn, Lp.red, section = ServerSection.SAFETY) },
            if (problem == null && mode != SshMode.OK) {
                // The suffix is removed before comparing, so "waiting for LibreVault over SSH"
                // becomes the faint clock chip. Any other failure shows amber. With no failure
                // text, a running check gets a muted chip.
                readFailure(c, s)?.removeSuffix(" over SSH")?.let {
                    StatusChip(
                        "SSH · $it",
                        if (it == "waiting for LibreVault") LpIcons.clock else LpIcons.warn,
                        if (it == "waiting for LibreVault") Lp.faint else Lp.amber,
                        section = ServerSection.KEYS,
                        key = "SSH",
                        value = it.replaceFirstChar { ch -> ch.uppercase() },
                    )
                } ?: if (checkingNow) StatusChip("SSH · checking…", LpIcons.clock, Lp.muted) else null
            } else null,
            now?.takeIf { it.crowdsecInstalled == true }?.let { n ->
                if (n.crowdsecRunning == true) StatusChip("CrowdSec on", LpIcons.shield, Lp.green, target = ChipTarget.BLOCKED, key = "CrowdSec", value = "On")
                else StatusChip("CrowdSec stopped", LpIcons.shield, Lp.amber, target = ChipTarget.BLOCKED, key = "CrowdSec", value = "Stopped")
            },
            if (now?.crowdsecInstalled == true && now.crowdsecRunning == true) {
                // A running CrowdSec's own count wins over the block list; a missing count shows
                // as 0.
                StatusChip("${now.crowdsecDecisions ?: 0} blocked", LpIcons.lock, Lp.green, target = ChipTarget.BLOCKED, key = "Blocked", value = (now.crowdsecDecisions ?: 0).toString())
            } else if (c.blocks.canBlock(s)) {
                StatusChip("${c.blocks.mineFor(s).size} blocked", LpIcons.lock, Lp.green, target = ChipTarget.BLOCKED, key = "Blocked", value = c.blocks.mineFor(s).size.toString())
            } else null,
            if (st?.restartNeeded == true) StatusChip("Restart needed", LpIcons.refresh, Lp.amber, lead = true) else null,
            if (osUpdateFailing(now?.osUpdateResult)) StatusChip("Automatic updates failing", LpIcons.warn, Lp.amber, section = ServerSection.SAFETY) else null,
            c.security.doc(s)?.takeIf { it.changes > 0 }?.let { StatusChip(SecurityView.changeWords(it), LpIcons.alert, Lp.amber, section = ServerSection.HEALTH) },
            if (checks > 0) StatusChip(NeedsCount.needWords(checks), LpIcons.alert, Lp.amber, section = ServerSection.SAFETY)
            else if (problem == null && c.bank.findings(s) != null) StatusChip("Checks passed", LpIcons.checkCircle, Lp.green, section = ServerSection.SAFETY)
            else null,
            if (c.bank.findings(s) == null && problem == null) {
                StatusChip(
                    if (c.bank.lookFailed[s.id] == true && !checkingNow) "Couldn't check keys" else "Checking keys…",
                    LpIcons.key, Lp.faint, section = ServerSection.KEYS,
                )
            } else null,
        )
        // Order matters: a sign-in problem beats everything. GOOD only when nothing was said,
        // which matches the "Nothing needs attention" text. Plain facts like "CrowdSec on" leave
        // the mark NONE.
        val mark = when {
            problem != null -> StatusLine.Mark.BAD
            look || checks > 0 -> StatusLine.Mark.LOOK
            parts.isEmpty() -> StatusLine.Mark.GOOD
            else -> StatusLine.Mark.NONE
        }
        out += StatusLine("Security", LpIcons.shield, parts.joinToString(" · ").ifBlank { "Nothing needs attention" }, mark, ServerSection.SAFETY, chips = secChips)
    }

    // Backups: not shown on a server that is itself a backup server.
    if (!c.backupServers.isBackupServer(s)) {
        val frag = BackupLine.of(c.health.doc(s), c.p.now())
        val ext = c.backupServers.sourceFor(s)
        val off = ext?.let {
            StatusChip("Off-site · ${it.first.name}", LpIcons.cloud, Lp.green, key = "Off-site", value = it.first.name, serverId = it.first.id)
        }
        if (frag != null) {
            // Every state other than FAILED and NONE_YET counts as GOOD.
            val mark = when (frag.state) {
                BackupLine.State.FAILED -> StatusLine.Mark.BAD
                BackupLine.State.NONE_YET -> StatusLine.Mark.LOOK
                else -> StatusLine.Mark.GOOD
            }
            val icon = if (frag.state == BackupLine.State.FAILED) LpIcons.warn
                else if (frag.state == BackupLine.State.NONE_YET) LpIcons.clock
                else LpIcons.check
            val tint = when (frag.state) {
                BackupLine.State.FAILED -> Lp.red
                BackupLine.State.NONE_YET -> Lp.amber
                else -> Lp.green
            }
            out += StatusLine(
                "Backups", LpIcons.drive,
                frag.text + (if (ext != null) " · off-site on ${ext.first.name}" else ""),
                mark, ServerSection.BACKUPS,
                chips = listOfNotNull(StatusChip(frag.text, icon, tint, section = ServerSection.BACKUPS), off),
            )
        } else if (ext != null) {
            // With no backup state of its own, an off-site source alone gives a GOOD line.
            out += StatusLine("Backups", LpIcons.drive, "Off-site on ${ext.first.name}", StatusLine.Mark.GOOD, ServerSection.BACKUPS,
                chips = listOfNotNull(off))
        }
    }

    // Software: what is installed and how much more can be added.
    if (!isBackupHost && sectionShown(c, s, ServerSection.ADD)) {
        val has = Product.values().map { it to Roles.has(s, it) }
        val onBox = has.filter { it.second == true }.map { it.first.title }
        val hasLp = Roles.has(s, Product.ZALVOTIX)
        // Other products only count as available once ZalvoTix itself is installed.
        val more = has.count { (p, h) -> h == false && (p == Product.ZALVOTIX || hasLp == true) }
        // "Checking…" only while something is still unknown and nothing is known to be installed.
        // One known install hides the unknowns.
        val action = if (has.any { it.second == null } && onBox.isEmpty()) {
            if (c.appsGaveUp[s.id] == true) "Couldn't check what is installed" else "Checking what is installed…"
        } else {
            listOfNotNull(
                if (onBox.isEmpty()) "Nothing installed yet" else "${onBox.joinToString(", ")} installed",
                if (more > 0) "$more more available" else null,
            ).joinToString(" · ")
        }
        val lpVer = s.paired?.version
        val chips = onBox.map { name ->
            val isLp = name == Product.ZALVOTIX.title && lpVer != null
            StatusChip(if (isLp) "$name $lpVer" else name, null, Lp.green, section = ServerSection.ADD, key = name, value = if (isLp) lpVer!! else "Installed")
        } + listOfNotNull(
            if (s.paired?.updateAvailable == true) {
                // A pending update is green when updates are automatic and amber otherwise.
                if (NeedsCount.automaticUpdates(c, s)) StatusChip("Updates automatic", LpIcons.update, Lp.green, key = "Updates", value = "Automatic")
                else StatusChip("Update available", LpIcons.update, Lp.amber, key = "Update", value = "Available")
            } else null,
        ) + listOfNotNull(
            if (more > 0) StatusChip("$more more available", LpIcons.plus, Lp.green, section = ServerSection.ADD, key = "Add to server", value = "$more more available") else null,
        ) + if (onBox.isEmpty() && has.any { it.second == null }) {
            // Same condition as the checking text above, so the faint chip appears exactly when
            // that text does.
            listOf(StatusChip(action, null, Lp.faint, section = ServerSection.ADD))
        } else emptyList()
        // The Software mark is always NONE.
        out += StatusLine("Software", LpIcons.grid, action, StatusLine.Mark.NONE, ServerSection.ADD, chips = chips)
    }
    return out
}
