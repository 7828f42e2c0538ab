package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.BackupLine
import org.zalvotix.admin.app.CompanyLinks
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.OvhState
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.app.linkHosting
import org.zalvotix.admin.health.SecurityView
import org.zalvotix.admin.model.Reach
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
                st.uptimeSec?.let { sec -> StatusChip("Up " + Fmt.span(sec), LpIcons.clock, if (st.restartNeeded) Lp.amber else Lp.green, toUptime = true, label = "Up", value = Fmt.span(sec)) },
                st.cpuPct?.let { cpu -> StatusChip("CPU $cpu%", LpIcons.gear, if (cpu >= 95) Lp.red else Lp.green, opens = ServerSection.HEALTH, label = "CPU", value = "$cpu%") },
                st.memUsedPct?.let { mem -> StatusChip("Memory $mem%", LpIcons.activity, pctTint(mem), opens = ServerSection.HEALTH, label = "Memory", value = "$mem%") },
                st.worstDisk?.let { d -> StatusChip("Disk ${d.pct}%", LpIcons.drive, pctTint(d.pct), target = ChipTarget.DISK, label = "Disk", value = "${d.pct}%") },
            )
            out += StatusLine("Resources", LpIcons.activity, text, mark, ServerSection.HEALTH, why = rnote, chips = chips)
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
            problem?.let { StatusChip(it, LpIcons.warn, Lp.red, opens = ServerSection.SAFETY) },
            if (problem == null && mode != SshMode.OK) {
                // The suffix is removed before comparing, so "waiting for LibreVault over SSH"
                // becomes the faint clock chip. Any other failure shows amber. With no failure
                // text, a running check gets a muted chip.
                readFailure(c, s)?.removeSuffix(" over SSH")?.let {
                    StatusChip(
                        "SSH · $it",
                        if (it == "waiting for LibreVault") LpIcons.clock else LpIcons.warn,
                        if (it == "waiting for LibreVault") Lp.faint else Lp.amber,
                        opens = ServerSection.KEYS,
                        label = "SSH",
                        value = it.replaceFirstChar { ch -> ch.uppercase() },
                    )
                } ?: if (checkingNow) StatusChip("SSH · checking…", LpIcons.clock, Lp.muted) else null
            } else null,
            now?.takeIf { it.crowdsecInstalled == true }?.let { n ->
                if (n.crowdsecRunning == true) StatusChip("CrowdSec on", LpIcons.shield, Lp.green, target = ChipTarget.BLOCKED, label = "CrowdSec", value = "On")
                else StatusChip("CrowdSec stopped", LpIcons.shield, Lp.amber, target = ChipTarget.BLOCKED, label = "CrowdSec", value = "Stopped")
            },
            if (now?.crowdsecInstalled == true && now.crowdsecRunning == true) {
                // A running CrowdSec's own count wins over the block list; a missing count shows
                // as 0.
                StatusChip("${now.crowdsecDecisions ?: 0} blocked", LpIcons.lock, Lp.green, target = ChipTarget.BLOCKED, label = "Blocked", value = (now.crowdsecDecisions ?: 0).toString())
            } else if (c.blocks.canBlock(s)) {
                StatusChip("${c.blocks.mineFor(s).size} blocked", LpIcons.lock, Lp.green, target = ChipTarget.BLOCKED, label = "Blocked", value = c.blocks.mineFor(s).size.toString())
            } else null,
            if (st?.restartNeeded == true) StatusChip("Restart needed", LpIcons.refresh, Lp.amber, toUptime = true) else null,
            if (osUpdateFailing(now?.osUpdateResult)) StatusChip("Automatic updates failing", LpIcons.warn, Lp.amber, opens = ServerSection.SAFETY) else null,
            c.security.doc(s)?.takeIf { it.changes > 0 }?.let { StatusChip(SecurityView.changeWords(it), LpIcons.alert, Lp.amber, opens = ServerSection.HEALTH) },
            if (checks > 0) StatusChip(NeedsCount.needWords(checks), LpIcons.alert, Lp.amber, opens = ServerSection.SAFETY)
            else if (problem == null && c.bank.findings(s) != null) StatusChip("Checks passed", LpIcons.checkCircle, Lp.green, opens = ServerSection.SAFETY)
            else null,
            if (c.bank.findings(s) == null && problem == null) {
                StatusChip(
                    if (c.bank.lookFailed[s.id] == true && !checkingNow) "Couldn't check keys" else "Checking keys…",
                    LpIcons.key, Lp.faint, opens = ServerSection.KEYS,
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
            StatusChip("Off-site · ${it.first.name}", LpIcons.cloud, Lp.green, label = "Off-site", value = it.first.name, toServer = it.first.id)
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
                chips = listOfNotNull(StatusChip(frag.text, icon, tint, opens = ServerSection.BACKUPS), off),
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
            StatusChip(if (isLp) "$name $lpVer" else name, null, Lp.green, opens = ServerSection.ADD, label = name, value = if (isLp) lpVer!! else "Installed")
        } + listOfNotNull(
            if (s.paired?.updateAvailable == true) {
                // A pending update is green when updates are automatic and amber otherwise.
                if (NeedsCount.automaticUpdates(c, s)) StatusChip("Updates automatic", LpIcons.update, Lp.green, label = "Updates", value = "Automatic")
                else StatusChip("Update available", LpIcons.update, Lp.amber, label = "Update", value = "Available")
            } else null,
        ) + listOfNotNull(
            if (more > 0) StatusChip("$more more available", LpIcons.plus, Lp.green, opens = ServerSection.ADD, label = "Add to server", value = "$more more available") else null,
        ) + if (onBox.isEmpty() && has.any { it.second == null }) {
            // Same condition as the checking text above, so the faint chip appears exactly when
            // that text does.
            listOf(StatusChip(action, null, Lp.faint, opens = ServerSection.ADD))
        } else emptyList()
        // The Software mark is always NONE.
        out += StatusLine("Software", LpIcons.grid, action, StatusLine.Mark.NONE, ServerSection.ADD, chips = chips)
    }
    return out
}

// A server needs the operator when some status line is BAD or LOOK, or when one of its
// chips ranks at most 1 (chipRank <= 1).
fun statusNeedsYou(c: Controller, s: Server): Boolean =
    statusLines(c, s).any { l ->
        l.mark == StatusLine.Mark.BAD || l.mark == StatusLine.Mark.LOOK ||
            l.chips.any { chipRank(it.tint) <= 1 }
    }

/**
 * The data fetch for one server: while the server is online, reachable over SSH and status
 * checks are on, asks the bank for a look once a minute until key facts for the server are known.
 * Restarts when the server id or its reach changes.
 */
@Composable
fun StatusEffects(c: Controller, s: Server) {
    val reach = c.reach[s.id]
    // Keying on reach as well as the id restarts the loop whenever reachability changes, so a
    // server coming online starts asking again.
    LaunchedEffect(s.id, reach) {
        // These conditions are checked once per start, so turning status checks off stops nothing
        // until a key changes.
        if (reach == Reach.ONLINE && c.hasSsh(s) && c.settings.statusChecks) while (c.settings.keyFacts[s.id] == null) {
            c.bank.ensureLook(s)
            // The delay is cancellable, so a restart or leaving composition ends the loop here.
            delay(60_000)
        }
    }
}

// Draws a status chip in one of three layouts: a quiet chip, a chip with a copy
// action, or a plain meta chip.
@Composable
fun RowChip(ch: StatusChip, tap: (() -> Unit)?) {
    // Every branch attaches this probe to its outermost container, so chipSizeProbe
    // reports the chip's size whichever layout is drawn.
    val probe = Modifier.chipSizeProbe(ch)
    when {
        // Order matters: quiet is checked first, so a quiet chip that also has copy set shows no
        // copy action.
        ch.quiet -> {
            // Borderless cyan chip with a plus glyph; clickable only when tap is set.
            Row(
                probe.height(ChipHeight)
                    .clip(RoundedCornerShape(50))
                    .then(
                        if (tap != null) Modifier.clickable(
                            onClickLabel = ch.text, role = Role.Button, onClick = tap
                        ) else Modifier
                    )
                    .drawChipOutline()
                    .padding(horizontal = 9.dp),
                Arrangement.Start, Alignment.CenterVertically
            ) {
                Icon(LpIcons.plus, contentDescription = null,
                    Modifier.size(13.dp), tint = Lp.cyan)
                Spacer(Modifier.width(5.dp))
                // Labels stay on one line like every chip in the row.
                OneLine(
                    ch.text,
                    LocalTextStyle.current.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    color = Lp.cyan
                )
            }
        }
        ch.copy != null -> {
            // Copyable chip: the label part opens, the copy glyph at the right
            // edge puts ch.copy on the clipboard.
            val clip = LocalClipboardManager.current
            val c = LocalController.current
            Row(
                probe.height(ChipHeight).chipFill(ch.tint),
                Arrangement.Start, Alignment.CenterVertically
            ) {
                Row(
                    Modifier.fillMaxHeight()
                        .clickable(onClickLabel = "Open ${ch.text}", role = Role.Button) {
                            // tap may be null. The label area then stays clickable and announced
                            // as "Open …" but does nothing.
                            tap?.invoke()
                        }
                        .padding(start = 9.dp, end = 4.dp),
                    Arrangement.Start, Alignment.CenterVertically
                ) {
                    ch.icon?.let {
                        Icon(it, contentDescription = null,
                            Modifier.size(13.dp), tint = ch.tint)
                        Spacer(Modifier.width(5.dp))
                    }
                    // The label never wraps.
                    OneLine(
                        ch.text,
                        chipText(12.sp, FontWeight.SemiBold),
                        color = ch.tint,
                        modifier = chipLift(Modifier)
                    )
                }
                // Copy is a sibling target, not nested in the label Row, so copying never also
                // fires tap. fillMaxHeight gives both targets the full chip height to hit.
                Box(
                    Modifier.fillMaxHeight()
                        .clickable(onClickLabel = "Copy", role = Role.Button) {
                            // The clipboard gets ch.copy, which may differ from the visible
                            // ch.text.
                            clip.setText(AnnotatedString(ch.copy))
                            // Without a controller the copy still happens, just with no
                            // confirmation.
                            c?.say("Copied.")
                        }
                        .padding(start = 4.dp, end = 9.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(LpIcons.copy, contentDescription = "Copy",
                        Modifier.size(13.dp), tint = ch.tint)
                }
            }
        }
        else -> {
            // The Box carries the probe so MetaChip's size is reported without passing it a
            // modifier.
            Box(probe, Alignment.TopStart)
            { MetaChip(ch.text, ch.icon, ch.tint, onClick = tap) }
        }
    }
}

// The server's overflow menu: a clickable icon that opens an options sheet of actions for the server.
@Composable
fun ServerMenu(c: Controller, s: Server, startOpen: Boolean = false, askRemove: () -> Unit) {
    // Remembered without a key, so startOpen sets only the first value; later changes to it are
    // ignored while this stays composed.
    val open = remember { mutableStateOf(startOpen) }
    // The "Open how?" picker, from its own menu item.
    val ways = remember { mutableStateOf(false) }
    Box {
        // One shape serves both the fill and the focus ring, so the ring follows the same rounded
        // corners.
        val glass = RoundedCornerShape(12.dp)
        // More has no words: it is a small icon button, at least as large as a touch target.
        Box(modifier = Modifier.size(maxOf(40.dp, minTouch)).iconBoxFill(Lp.cyan, glass).focusRing(glass).clickable(onClickLabel = "More for this server", role = Role.Button) { open.value = true }, contentAlignment = Alignment.Center) {
            // The description carries the server's name, so each server's menu icon reads
            // differently.
            Icon(LpIcons.moreH, contentDescription = "More for ${s.name}", modifier = Modifier.size(22.dp), tint = Lp.cyan)
        }
        // The sheet exists only while open is true; its closing callback sets it back to false.
        if (open.value) {
            // Items appear in the order added. Rename and Remove are always added, so the list is
            // never empty.
            OptionsSheet(s.name, "More for this server", buildList {
                // Any leftover plan is cleared before the Rename screen opens.
                add(MenuItem(LpIcons.notes, "Rename", "Change its name everywhere") { c.sshNames.plan = null; c.screen = Screen.Rename(s.id) })
                // Move its blocks: offered for a server with SSH or a paired one.
                if (c.hasSsh(s) || s.paired != null) add(MenuItem(LpIcons.sliders, "Edit layout", "Move the blocks of this page and pick how each shows") { c.dashEditing = s.id; c.openSection(s, ServerSection.OVERVIEW) })
                // Pick the hosting company. Only where the hosting section is shown.
                if (sectionShown(c, s, ServerSection.HOSTING)) add(MenuItem(LpIcons.cloud, "Hosting company", "Who hosts it") { c.openSection(s, ServerSection.HOSTING) })
                // Every address its panel can be opened from; a row opens it, or becomes the default.
                if (c.pair.panelWays(s).isNotEmpty()) add(MenuItem(LpIcons.link, "Open how?", "Pick the address the app opens") { ways.value = true })
                // Move this server: when it can be moved, or a move from it is already running.
                if (c.serverMove.canMove(s) || c.serverMove.active()?.aId == s.id) add(MenuItem(LpIcons.bothWays, "Move this server", "To a new server, or one you have") { c.serverMove.open(s) })
                // Updates install by themselves; this shows what is waiting.
                if (c.hasSsh(s) && c.reach[s.id] == Reach.ONLINE && NeedsCount.automaticUpdates(c, s)) add(MenuItem(LpIcons.update, "Update now", "Updates install by themselves; see what is waiting") { c.updateAll.ask(s) })
                // Update ZalvoTix and all the apps together. Offered when this server runs ZalvoTix.
                if (s.runsZalvoTix == true && c.hasSsh(s) && c.reach[s.id] == Reach.ONLINE) add(MenuItem(LpIcons.update, "Update ZalvoTix and all apps", "Runs the updates on this server") { c.updateZalvoTix(s) })
                // Asks before it goes, since it does not touch the server.
                add(MenuItem(LpIcons.trash, "Remove from this app", "Asks first. The server itself is not touched", danger = true) { askRemove() })
            }) { open.value = false }
        }
        if (ways.value) WaysSheet(c, s, "Open how?", { ways.value = false }) { c.openPanel(s, via = it) }
    }
}

fun ovhLinkNeeded(c: Controller, s: Server, serverLinked: Boolean) = when {
    // Servers the ovh helper recognises use its own linkNeeded flag and ignore serverLinked.
    c.ovh.isOvh(s) -> c.ovh.linkNeeded
    else -> when (c.ovh.state) {
        // In these states the result is false whatever serverLinked is; any other state falls back
        // to the server's own linked flag.
        OvhState.NO_KEEPER, OvhState.KEEPER_LOCKED, OvhState.KEY_ELSEWHERE,
        OvhState.CHECKING, OvhState.UNREACHABLE -> false
        else -> !serverLinked
    }
}

/** True when this server's hosting company can be linked, but the server isn't linked yet. */
fun linkNeeded(c: Controller, s: Server): Boolean {
    val h = c.hostingOf(s)
    val co = h.company ?: return false
    val id = co.id ?: return false
    // This one company id has its own check; every other id needs CompanyLinks.canLink and no
    // existing link.
    return if (id == "ovh") ovhLinkNeeded(c, s, h.linked)
    else CompanyLinks.canLink(id) && !h.linked
}

/** The "you can link this server" prompt. Nothing if the banner was dismissed or no link is needed. */
@Composable
fun LinkCompanyBanner(c: Controller, s: Server) {
    // Once a server's id is in linkBannerOff, the banner stays hidden for that server.
    if (s.id in c.settings.linkBannerOff || !linkNeeded(c, s)) return
    val co = c.hostingOf(s).company ?: return
    val id = co.id ?: return
    val isOvh = c.ovh.isOvh(s)
    // Keyed on c and s, so the click lambda is rebuilt only when the controller or server changes.
    val open = remember(c, s) { { c.linkHosting(s) } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .iconBoxFill(Lp.green, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProviderLogo(id, 30.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the width left over after the logo and buttons.
        Column(Modifier.weight(1f)) {
            Text(
                "Link your ${co.name} account",
                color = Lp.ink,
                maxLines = 2,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                "Restart, power and prices from here",
                color = Lp.muted,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(8.dp))
        PillButton("Link", null, open, Modifier, PillStyle.POSITIVE, enabled = true)
        // The close glyph is drawn at 10dp, a 26dp size / 2.6.
        TouchIconButton(
            onClick = remember(c, s) {
                {
                    c.updateSettings(
                        c.settings.copy(linkBannerOff = c.settings.linkBannerOff + s.id)
                    )
                }
            },
            content = { Icon(LpIcons.x, "Close", Modifier.size(10.dp), tint = Lp.muted) },
        )
    }
}

/** The optional hook to link a server to its hosting company from the server overview;
 *  hidden once linked or when the company can't be linked. */
@Composable fun LinkCompanyRow(c: Controller, s: Server) = with(c) {
    val host = c.hostingOf(s)
    // No company or no company id means there is nothing to link, so no row is drawn.
    val co = host.company ?: return@with
    val companyId = co.id ?: return@with
    c.ovh.isOvh(s)
    // The "ovh" id skips the canLink check and leaves the linked flag to ovhLinkNeeded. Any other
    // id shows the row only if CompanyLinks allows it and it isn't linked yet.
    if (companyId == "ovh") {
        // OVH has its own check for whether linking is still needed.
        if (!ovhLinkNeeded(c, s, host.linked)) return@with
    } else {
        if (!CompanyLinks.canLink(companyId) || host.linked) return@with
    }
    LpCard(
        Modifier.clip(RoundedCornerShape(16.dp))
            .clickable(onClickLabel = "Link ${co.name}", role = Role.Button) { c.linkHosting(s) },
    ) {
        Row(modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp), verticalAlignment = Alignment.CenterVertically) {
            ProviderLogo(companyId, 30.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) takes the leftover width, so the arrow stays at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text("Link ${co.name}", style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold), color = Lp.Ink, maxLines = 1)
                Text("Restart, power and prices from here · optional", style = MaterialTheme.typography.bodySmall, color = Lp.Faint, maxLines = 2)
            }
            Icon(LpIcons.arrowRight, null, tint = Lp.Faint, modifier = Modifier.size(18.dp))
        }
    }
}

// True when the OS update result mentions a failure or an error.
fun osUpdateFailing(result: String?): Boolean {
        // A missing result counts as not failing.
        if (result == null) return false
        // Lowercased so "Update FAILED" and "Error" match too. The words are matched anywhere in
        // the text.
        val r = result.lowercase()
        return "fail" in r || "error" in r
    }

// Reports the chip's measured size to the tile probe, keyed by the chip text.
private fun Modifier.chipSizeProbe(ch: StatusChip): Modifier =
    this.onSizeChanged { s -> TileProbe.seen("chip:${ch.text}", s.width, s.height) }

// Draws a dashed, half-transparent cyan outline around the chip's box without changing its size.
private fun Modifier.drawChipOutline(): Modifier = this.drawBehind {
    val c = Lp.cyan.copy(0.5f)
    val corner = CornerRadius(ChipHeight.toPx())
    // The stroke is centred on the box edge, so half its width lies outside the chip.
    val stroke = 1.dp.toPx()
    // Dash intervals are raw pixels, not dp: 8px drawn, 6px gap, so dashes look shorter on denser
    // screens.
    val dash = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f)
    drawRoundRect(color = c, cornerRadius = corner, style = Stroke(width = stroke, pathEffect = dash))
}
