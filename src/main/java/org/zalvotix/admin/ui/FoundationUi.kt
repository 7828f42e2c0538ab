/*
 * Draws the admin app's foundation page and the bank dialogs in Compose: the servers the user owns
 * with their key status, this device's own key and which servers it is enrolled on, the SSH keys
 * found on this computer, a register of keys found on servers, and prompts to classify or remove
 * them. Each composable reads live state from the Controller (settings, enroll, bank, patrol,
 * secrets) and acts through its methods. Small remembered state chooses which sheet or dialog is
 * open: editing, unknownFp and removeFp in the key register, busy and err in BankDialogs. Removals
 * and enrolment run in coroutines on c.scope or a remembered scope, and messages go to c.say or to
 * an err state shown inside the dialog.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.EnrollHub
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.RowState
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.ownFingerprints
import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.bank.KeyClass
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.status.shortFp

/**
 * For each server in the list, remove a specific key fingerprint and report
 * the outcome.
 */
suspend fun removeKeysAndReport(where: List<Server>, c: Controller, fp: String) {
    // Servers are handled one after another in list order. A server's removal finishes before the
    // next one starts.
    for (s in where) {
        // removeKey gives back a message only when there is something to report, and that message
        // is shown as an error. A null result is silent.
        c.bank.removeKey(s, fp)?.let { c.say(it, true) }
    }
}

/** Checkbox + label (+ optional hint); tap the row to toggle. */
@Composable
fun CheckRow(checked: Boolean, label: String, hint: String = "", onChange: (Boolean) -> Unit) {
    // Outside an entry, wrap the row in an EntryBox and render it there.
    if (!LocalInEntry.current) { EntryBox(content = { CheckRow(checked, label, hint, onChange) }); return }
    // The whole row is clickable, so tapping the label toggles it too. Clipping before clickable
    // keeps the ripple inside the rounded corners, and the minimum height of 44dp keeps the row an
    // easy touch target.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
        .clickable { onChange(!checked) }.heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The checkbox also calls onChange directly with its new value. Both paths therefore pass
        // the inverted state.
        Checkbox(checked, onCheckedChange = onChange, colors = CheckboxDefaults.colors(
            checkedColor = Lp.cyan, uncheckedColor = Lp.muted, checkmarkColor = Color.White))
        Spacer(Modifier.width(6.dp))
        // Weight 1 makes the text column take whatever width the checkbox and spacer leave.
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            // With the default blank hint, only the label is shown.
            if (hint.isNotBlank()) Text(hint, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Lets the user choose the mode of the given install step.
@Composable
fun ModePicker(x: StepCtx, stepId: String) {
    // The setter lambda is remembered with x and stepId as keys. OptionPicker gets the same
    // instance across recompositions until one of those changes.
    OptionPicker(
        "Who fixes this",
        modeOptions,
        x.mode(stepId),
        remember(x, stepId) { { mode: StepMode -> x.setMode(stepId, mode) } }
    )
}

/**
 * The when is exhaustive over StepMode, so any new mode also needs an icon here.
 */
fun modeIcon(m: StepMode): ImageVector = when (m) {
    StepMode.AUTO -> LpIcons.bolt
    StepMode.CHECK -> LpIcons.search
    StepMode.MANUAL -> LpIcons.notes
}

// Built anew on every read.
val modeOptions: List<PickOption<StepMode>>
    get() = StepMode.values().map {
        // There is one option per enum value, in declaration order. The title and hint come from
        // the StepMode itself.
        PickOption(it, it.title, modeIcon(it), it.hint)
    }

/**
 * Shows the step's current mode with a picker. Below it comes either the numbered manual
 * instructions, when the mode is MANUAL and the step has any, or a note when the mode is AUTO and
 * the step offers no fix.
 */
@Composable
fun ModeCard(step: InstallStep, x: StepCtx) {
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(LpIcons.sliders, Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Who fixes it", style = MaterialTheme.typography.titleMedium)
                Text(x.mode(step.id).hint, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(8.dp))
            ModePicker(x, step.id)
        }
        // manual(x) is evaluated on every recomposition, whatever the current mode.
        val lines = step.manual(x)
        if (x.mode(step.id) == StepMode.MANUAL && lines.isNotEmpty()) {
            VSpace(12)
            // Lines are numbered from 1 using i + 1, in a fixed 22dp column so the text lines up.
            lines.forEachIndexed { i, l ->
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                    Text("${i + 1}.", Modifier.width(22.dp),
                        color = Lp.cyan, style = MaterialTheme.typography.bodyMedium)
                    Text(l, style = MaterialTheme.typography.bodyMedium)
                }
            }
        } else if (x.mode(step.id) == StepMode.AUTO && step.autoFix(x, StepStatus.ToDo) == null &&
            step.autoFix(x, StepStatus.Wrong("")) == null
        ) {
            VSpace(8)
            Text("This one has no safe automatic fix: it is checked and reported.",
                color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Lays out the page as a series of cards: every server, this device, this computer's keys, the key
 * register and, when it has entries, the VPN log. The page note goes at the bottom.
 */
@Composable
fun FoundationPage(c: Controller) {
    // Reading secretsRev subscribes this composable to it, so the page recomposes whenever it
    // changes. The suppression only silences the warning about the bare expression.
    @Suppress("UNUSED_EXPRESSION") c.secretsRev
    val s = c.settings
    val scope = rememberCoroutineScope()
    // Holds a message set through PcCard's say callback. It is shown at the bottom in amber while
    // not blank.
    var note by remember { mutableStateOf("") }

    LibreVaultLine(c, "passwords and keys")

    // Servers whose paired info says they are a member are left out. A null paired value, or
    // isMember false, keeps the server, because the check is != true.
    val mine = c.servers.filter { p -> p.paired?.isMember != true }

    LpCard {
        CardTitle(
            LpIcons.server, "Every server",
            if (c.patrol.running) "Checking…" else "Your way in to each one"
        ) { everyServerTrailing(c) }
        VSpace(6)
        // first = i == 0 marks the first entry. Tapping an entry sets the screen to Home before
        // opening that server's KEYS section.
        mine.forEachIndexed { i, x ->
            val (line, ok) = serverKeysLine(c, x)
            EntryBox(first = i == 0, modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button) {
                c.screen = Screen.Home; c.openSection(x, ServerSection.KEYS)
            }) {
                serverEntryContent(x, ok, line)
            }
        }
        VSpace(10)
        // toRenewAll gives the number of keys due for renewal. For example, 2 gives an orange key
        // icon beside the key-health line, and 0 gives a green check.
        c.keyHealth.toRenewAll().let { stale ->
            NoteLine(c.keyHealth.line(), if (stale > 0) Lp.orange else Lp.green,
                if (stale > 0) LpIcons.key else LpIcons.checkCircle)
            VSpace(10)
        }

        // The button shows its busy label while the patrol runs. runNow starts a new check of
        // every server.
        PillButton("Check and fix now", LpIcons.refresh, { c.patrol.runNow() },
            Modifier.fillMaxWidth(), PillStyle.FILLED, busy = c.patrol.running,
            busyLabel = "Checking…")

        // The failure list is drawn only when shownFailures is not empty.
        c.patrol.shownFailures().takeIf { it.isNotEmpty() }?.let { problems ->
            VSpace(8)
            problems.forEach { IconRow(LpIcons.warn, Lp.amber, it) }
        }
        // Fixes from the run are listed when there are any. Otherwise the time since the last
        // check is shown, but only once a run has happened (lastRun above 0) and none is in
        // progress.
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
        // A null me means this device has no enrollment yet, which switches the subtitle to "Not
        // on any server yet".
        val me = c.enroll.me()
        // Both the count and the missing list use mine, so servers that are paired members never
        // count and are never offered.
        val onCount = mine.count { x -> c.enroll.enrolledOn(x) }
        val missing = mine.filter { x -> !c.enroll.enrolledOn(x) }
        // Toggled by tapping the key panel, to swap the type line for the fingerprint.
        var showFp by remember { mutableStateOf(false) }

        // A device kind of "android" picks the phone icon. Any other kind picks the monitor.
        CardTitle(
            if (c.p.device.kind == "android") LpIcons.phone else LpIcons.monitor,
            "This ${here(c)}",
            if (me != null) "On $onCount of ${mine.size} servers" else "Not on any server yet")

        // With no public key, the whole panel is skipped. If the key does not parse, fp is left
        // blank.
        c.enroll.devicePublic(false)?.let { pub ->
            val fp = KeyFacts.parsePub(pub, c.p.crypto)?.fp ?: ""
            // The third space-separated field of a public key line is its name.
            val comment = pub.trim().split(' ').getOrNull(2)
            // The clipboard is read here and handed down so the panel's Copy action can use it.
            val clip = LocalClipboardManager.current
            EntryBox(first = false,
                modifier = Modifier.clip(RoundedCornerShape(14.dp))
                    .clickable(role = Role.Button) { showFp = !showFp }) {
                KeyPanelContent(c, pub, fp, comment, showFp, clip)
            }
        }

        if (c.enroll.rows.isNotEmpty()) {
            VSpace(6)
            // DONE rows get a green check and FAILED rows a red warning. Every other state gets a
            // faint clock.
            c.enroll.rows.forEach { row ->
                val (icon, tint) = when (row.state) {
                    RowState.DONE -> LpIcons.checkCircle to Lp.green
                    RowState.FAILED -> LpIcons.warn to Lp.red
                    else -> LpIcons.clock to Lp.faint
                }
                // A blank message becomes null, so the row has no second line.
                IconRow(icon, tint, row.name,
                    sub = row.message.ifBlank { null })
            }
        }

        // While enrolment is RUNNING, the add button shows "Adding…" and its busy state.
        val busy = c.enroll.phase == EnrollHub.Phase.RUNNING
        if (missing.isNotEmpty()) {
            VSpace(10)
            val label = when {
                busy -> "Adding…"
                // With exactly one server missing, the label names it. With more, the label gives
                // the count.
                missing.size == 1 -> "Add this ${here(c)} to ${missing.first().name}"
                else -> "Add this ${here(c)} to ${missing.size} servers"
            }
            PillButton(label, LpIcons.plus,
                {
                    // One missing server is enrolled directly through addMissingKeys on c.scope,
                    // so a refusal is reported. Several are handed to enrolAll.
                    if (missing.size == 1) c.scope.launch { addMissingKeys(c, missing) }
                    else c.enroll.enrolAll()
                },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY, busy = busy)
        }

        // Every device you enrolled, not only this one.
        if (c.settings.enrolled.size > 1) {
            // This section appears only when more than one device is enrolled.
            VSpace(14)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Your devices", modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium)
                InfoButton("Your devices",
                    "Every device you enrolled. If one is lost or stolen, Revoke takes its " +
                    "SSH key and its VPN device off all your servers, after showing you what changes on each.")
            }
            // The full enrolled list is passed in, this device included.
            DeviceRegisterRows(c, c.settings.enrolled)
        }
    }

    // The computer card is drawn only when the device has an SSH config. Its say callback writes
    // the page note.
    if (c.p.device.hasSshConfig) PcCard(c) { note = it }

    // The register draws nothing when settings.keys is empty.
    KeyRegisterCard(c)

    // Each log entry is a string holding a numeric timestamp, a space, then the text.
    if (c.settings.vpnLog.isNotEmpty()) {
        LpCard {
            CardTitle(LpIcons.list, "VPN log",
                plural(c.settings.vpnLog.size, "entry", "entries"))
            VSpace(8)
            // Shows at most the last 8 entries, newest first.
            c.settings.vpnLog.takeLast(8).reversed().forEach { e ->
                val t = e.substringBefore(' ').toLongOrNull() ?: 0L
                // The text before the first space is parsed as a Long. For example, "5000 Tunnel
                // up" gives t = 5000 and the text "Tunnel up". An entry with no space, such as
                // "Tunnel up", fails to parse, so t is 0 and there is no sub line; substringAfter
                // then returns the whole string.
                IconRow(LpIcons.clock, Lp.faint, e.substringAfter(' '),
                    sub = if (t > 0) Fmt.ago(t, c.p.now()) else null)
            }
        }
    }

    // PcCard's "Look again" button clears this note by calling say with "".
    if (note.isNotBlank()) NoteLine(note, Lp.amber, LpIcons.infoCircle)
}

// The "Every server" card's trailing action: what the card checks, in place of the default info.
@Composable
private fun everyServerTrailing(c: Controller) {
    // Passed as CardTitle's trailing content, so the info button sits in the card's title row.
    InfoButton("Every server",
        "Your way in to each server: the keys that can log in and whether this ${here(c)} is on it. " +
        "Check and fix now checks them all again and mends what it can.")
}

// One server's row in the "Every server" card: a status dot, its name, its keys line and a chevron.
@Composable
private fun serverEntryContent(x: Server, ok: Boolean?, line: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Null means still checking, so the dot stays faint.
        StatusDot(when (ok) { true -> Lp.green; false -> Lp.amber; null -> Lp.faint })
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(x.name, style = MaterialTheme.typography.bodyLarge)
            Text(line, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        Icon(LpIcons.chevronRight, null, Modifier.size(18.dp), tint = Lp.muted)
    }
}

// This device's own public key: its name and type, the fingerprint once tapped, and a copy action.
@Composable
private fun KeyPanelContent(c: Controller, pub: String, fp: String, comment: String?, showFp: Boolean, clip: ClipboardManager) {
    // Shows the key's name, a type line or the fingerprint, and a Copy chip.
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBadge(LpIcons.key, Lp.cyan, 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // A public key line with fewer than three fields has no comment, so the generic "This
            // …'s key" title is used.
            Text(comment ?: "This ${here(c)}'s key", style = MaterialTheme.typography.bodyLarge)
            // The key is parsed again here to get its type and bits. If parsing fails, the type
            // prefix is dropped and only the tap hint remains.
            val k = KeyFacts.parsePub(pub, c.p.crypto)
            // With showFp set, the fingerprint from the caller is shown. It is blank when that
            // parse failed.
            Text(
                if (showFp) fp else (k?.let { KeyFacts.typeName(it.type, it.bits) + " · " } ?: "") + "Tap to show its fingerprint",
                color = Lp.faint, style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Copies the full public key line, exactly as received.
        ActionChip("Copy", LpIcons.copy) { clip.setText(AnnotatedString(pub)) }
    }
}

// Adds this device's key to each server in [missing]; a server that refuses gets its reason shown.
private suspend fun addMissingKeys(c: Controller, missing: List<Server>) {
    // Each server is tried in turn. A non-null result from enrolOne is shown as an error.
    missing.forEach { s -> c.enroll.enrolOne(s)?.let { c.say(it, error = true) } }
}

// Lists the SSH keys found on this computer under a card title, with a button
// that rescans for them.
@Composable private fun PcCard(c: Controller, say: (String) -> Unit) {
    // Scans this computer once, lists each key found with its file name, type and passphrase
    // state, and offers a rescan.
    val b = c.bank
    // LaunchedEffect(Unit) runs once when the card enters composition. The pcScanned check skips
    // the scan if one has already been done.
    LaunchedEffect(Unit) { if (!b.pcScanned) b.scanPc() }
    LpCard {
        // The subtitle counts the keys found, or says there are none.
        CardTitle(LpIcons.drive, "This computer", if (b.pcKeys.isEmpty()) "No keys in ~/.ssh"
            else plural(b.pcKeys.size, "key") + " in ~/.ssh") { }
        b.pcKeys.forEach { k ->
            VSpace(10)
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconBadge(LpIcons.key, Lp.cyan, 36.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // Only the file name is shown: the part of the path after the last '/'.
                    Text(k.path.substringAfterLast('/'), style = MaterialTheme.typography.bodyLarge)
                    // passphrase is a nullable flag. true, false and null each map to their own
                    // wording.
                    val pp = when (k.passphrase) { true -> "passphrase"; false -> "no passphrase"; null -> "passphrase unknown" }
                    // Only a key known to have no passphrase is tinted amber. An unknown state
                    // stays faint.
                    Text(KeyFacts.typeName(k.pub.type, k.pub.bits) + " · " + pp,
                        color = if (k.passphrase == false) Lp.amber else Lp.faint,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        VSpace(12)
        // Rescans without checking pcScanned, and clears the page note through say("").
        PillButton("Look again", LpIcons.refresh, { b.scanPc(); say("") }, modifier = Modifier.fillMaxWidth(), style = PillStyle.TONAL)
    }
}

/**
 * Draws one register entry. The first row holds the title, a short fingerprint, a "This device"
 * pill for our own key and a help or chevron icon. Below it are pills for origin, servers and age,
 * then a caption naming the tap action.
 */
@Composable
private fun KeyRegisterCardEntry(
    k: KeyRecord,
    meFp: String?,
    c: Controller,
    unknown: Boolean,
    where: List<Server>,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(LpIcons.key, contentDescription = null)
            Column(Modifier.weight(1f)) {
                // Title falls back from comment to the device the key is from to "Key".
                Text(k.comment.ifBlank { k.device }.ifBlank { "Key" }, style = LpText.cardTitle)
                // The short fingerprint caption is skipped when the fingerprint is blank.
                if (k.fp.isNotBlank()) {
                    Caption(Fmt.shortFp(k.fp))
                }
            }
            // When meFp is null, no key can be marked as this device.
            if (meFp != null && k.fp == meFp) {
                LpPill("This device", Lp.cyan)
            }
            if (unknown) {
                Icon(LpIcons.help, contentDescription = null)
            } else {
                Icon(LpIcons.chevronRight, contentDescription = null)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (unknown) LpPill("ADDED OUTSIDE YOUR FLOW", Lp.red)
            // Lists every server the key is on, in one pill.
            LpPill(serverNameOf(c, where), Lp.cyan)
            // tsOf returns null when addedAt is 0 or less, and the "added" pill is then left out.
            val ts = tsOf(c, k)
            if (ts != null) LpPill("added $ts", Lp.cyan)
        }
        // A known key found on no server gets a caption saying so.
        if (!unknown && where.isEmpty()) {
            Caption("Not on any server (previously revoked).")
        }
        // The caption matches the click handler: unknown keys open the check sheet, and the others
        // open the classify dialog.
        Caption("Tap to ${if (unknown) "check" else "classify"}")
    }
}

/**
 * Joins the server names with ", ". A blank name falls back to the host. For example, "web" plus a
 * blank-named server with host h gives "web, h".
 */
@Composable
private fun serverNameOf(c: Controller, where: List<Server>): String {
    return where.joinToString(", ") { it.name.ifBlank { it.host } }
}

/**
 * Lists every key in settings.keys, with the unknown ones first. Tapping a key opens one of three
 * overlays, each driven by a remembered fingerprint: a sheet for a key added outside the flow, a
 * confirm before removing it, or a dialog to classify it.
 */
@Composable
private fun KeyRegisterCard(c: Controller) {
    // A local alias for serversFor.
    fun serversOf(c: Controller, k: KeyRecord): List<Server> {
        return serversFor(c, k)
    }

    val keys = c.settings.keys
    if (keys.isEmpty()) return
    var editing by remember { mutableStateOf<String?>(null) } // fp being classified
    var unknownFp by remember { mutableStateOf<String?>(null) } // fp flagged "added outside your flow"
    var removeFp by remember { mutableStateOf<String?>(null) } // fp queued for the confirm prompt
    // Tells "This device" apart from "added elsewhere": our own key
    val meFp = c.enroll.me()?.sshFp?.takeIf { it.isNotBlank() }
    LpCard {
        CardTitle(
            LpIcons.list,
            "Key register",
            "${plural(keys.size, "key")} on your servers",
        ) {}
        // Sorting by a Boolean puts false first, so keys classified UNKNOWN lead. sortedBy is
        // stable, so each group keeps its order from settings.
        keys.sortedBy {
            KeyBank.classify(it, c.servers.toList(), c.settings.enrolled, c.ownFingerprints()) != KeyClass.UNKNOWN
        }.forEachIndexed { i, k ->
            val cls = KeyBank.classify(k, c.servers.toList(), c.settings.enrolled, c.ownFingerprints())
            // classify is called again for each key, with the same inputs the sort used.
            val unknown = cls == KeyClass.UNKNOWN
            val where = serversOf(c, k)
            // i == 0 marks the first entry of the sorted list.
            EntryBox(
                i == 0,
                Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(role = Role.Button) {
                        // Only one of unknownFp or editing is set per tap, which decides whether
                        // the check sheet or the classify dialog appears.
                        if (unknown) unknownFp = k.fp else editing = k.fp
                    },
            ) {
                KeyRegisterCardEntry(k, meFp, c, unknown, where)
            }
        }
    }
    // "Added outside your flow": say what it is and how to remove it.
    unknownFp?.let { fp ->
        keys.firstOrNull { it.fp == fp }?.let { k ->
            val where = serversOf(c, k)
            // With no known servers, the text says "a server".
            val at = where.joinToString(", ") { it.name }.ifBlank { "a server" }
            // The sheet shows only while unknownFp names a key that is still in settings.keys.
            LpSheet(
                title = "A key ${Brand.name} didn't add",
                sub = "On $at" + if (k.comment.isNullOrBlank()) "" else " · named \"${k.comment}\"",
                icon = LpIcons.help,
                onClose = { unknownFp = null },
            ) {
                Facts("It can log in to $at. If you or your hosting company added it, keep it. If you don't know it, remove it.")
                EntryBox(true) { Fact(k.fp, LpIcons.key) }
                VSpace(10)
                PillButton(
                    "It's mine, keep it",
                    LpIcons.check,
                    {
                        // Records the key as OTHER with the purpose "Kept by you", then closes the
                        // sheet.
                        c.bank.classify(fp, KeyClass.OTHER, "Kept by you")
                        unknownFp = null
                    },
                    Modifier.fillMaxWidth(),
                    PillStyle.POSITIVE,
                )
                VSpace(8)
                // Removal is offered only when the key is on at least one known server.
                if (where.isNotEmpty()) {
                    PillButton(
                        "Remove it",
                        LpIcons.trash,
                        {
                            // Clearing unknownFp hides the sheet, so only the confirm dialog shows
                            // next.
                            unknownFp = null
                            // Don't strip it without a confirm.
                            removeFp = fp
                        },
                        Modifier.fillMaxWidth(),
                        PillStyle.DANGER,
                    )
                }
            }
        }
    }
    // Confirm before stripping an unknown key.
    removeFp?.let { fp ->
        val k = keys.firstOrNull { it.fp == fp }
        // If the key is no longer in the list, where is empty and confirming removes nothing.
        val where = k?.let { serversOf(c, it) } ?: emptyList()
        // The arguments are title, message, confirm label, confirm action and dismiss action.
        ConfirmDialog(
            "Remove this key?",
            "It will no longer be able to log in to ${where.joinToString(", ") { it.name }}. This can't be undone.",
            "Remove",
            {
                // The removal runs on c.scope, so it is not tied to this dialog's composition.
                c.scope.launch { where.forEach { s ->
                    if (s in where) {
                        // A failure on one server is reported and the remaining servers are still
                        // tried.
                        runCatching { c.bank.removeKey(s, fp)?.let { c.say(it, true) } }
                            .onFailure { e -> c.say(e.message ?: e.toString(), true) }
                    }
                } }
                // The dialog closes at once, without waiting for the removals to finish.
                removeFp = null
            },
            { removeFp = null },
        )
    }
    editing?.let { fp ->
        val k = keys.firstOrNull { it.fp == fp } ?: return
        // k.cls is stored as an enum name and mapped back by name. A null or unmatched name gives
        // null, which selects "Work it out". Keying on fp resets the choice when a different key
        // is edited.
        var cls by remember(fp) { mutableStateOf(k.cls?.let { n -> KeyClass.values().firstOrNull { it.name == n } }) }
        var purpose by remember(fp) { mutableStateOf(k.purpose) }
        LpDialog(
            "What is this key?",
            { editing = null },
            confirm = {
                LpTextButton(
                    {
                        // cls may be null, meaning "work it out". purpose is passed as it stands,
                        // even when cls is not OTHER.
                        c.bank.classify(fp, cls, purpose)
                        editing = null
                    },
                ) { Text("Save") }
            },
        ) {
            Column {
                Fact(k.fp, LpIcons.key)
                RadioRow(cls == null, "Work it out", "From where it is and its comment.") { cls = null }
                RadioRow(cls == KeyClass.DEVICE, "One of my devices", "") { cls = KeyClass.DEVICE }
                RadioRow(cls == KeyClass.OTHER, "Not ZalvoTix", "A backup job, a deploy key…") {
                    cls = KeyClass.OTHER
                }
                // The purpose field appears only while OTHER is selected.
                if (cls == KeyClass.OTHER) {
                    LpField("What it is for", purpose, { purpose = it })
                }
            }
        }
    }
}

/**
 * Shows the bank's clean-up dialog while b.cleanup is set, and the old-key removal dialog while
 * b.removal is set. Both dialogs share one busy flag and one error text.
 */
@Composable
fun BankDialogs(c: Controller) {
    val b = c.bank
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }

    // Clean up keys
    val cleanup = b.cleanup
    if (cleanup != null) {
        val st = cleanup
        // If no server has the state's id, nothing is drawn.
        val server = c.servers.firstOrNull { it.id == st.serverId }
        if (server != null) {
            // Counts the ticked fingerprints. For example, chosen {a: true, b: false, c: true}
            // gives 2 and the button "Remove 2". With 0, or while busy, the button is disabled.
            val count = st.chosen.count { it.value }
            // Dismissing clears b.cleanup and the error text.
            LpDialog(
                title = "Clean up " + server.name,
                onDismiss = { b.cleanup = null; err.value = "" },
                confirm = {
                    LpTextButton(
                        onClick = {
                            busy.value = true
                            scope.launch { cleanupBankKeys(b, err, busy) }
                        },
                        LpIcons.trash, Lp.red,
                        enabled = count > 0 && !busy.value
                    ) {
                        // A small spinner replaces the label while the removal runs.
                        if (busy.value) {
                            CircularProgressIndicator(Modifier.size(14.dp),
                                strokeWidth = 2.dp, color = Lp.red)
                        } else {
                            Text(if (count > 0) "Remove $count" else "Remove")
                        }
                    }
                }
            ) {
                Column(horizontalAlignment = Alignment.Start) {
                    Brief(
                        "Tick the keys to remove. The key ${Brand.name} logs in with is not listed and is proved before and after.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // An empty key list shows a line instead of rows.
                    if (st.keys.isEmpty()) {
                        VSpace(8)
                        Text("Nothing to clean up.", style = MaterialTheme.typography.bodyMedium)
                    }
                    for (k in st.keys) {
                        // A fingerprint missing from chosen shows unticked, and the row's hint is
                        // the full fingerprint.
                        CheckRow(st.chosen[k.fp] == true, KeyBank.label(k), k.fp) { v ->
                            st.chosen[k.fp] = v
                        }
                    }
                    // An error from confirmCleanup is shown in red below the rows.
                    if (err.value.isNotBlank()) { VSpace(8); NoteLine(err.value, Lp.red, LpIcons.warn) }
                }
            }
        }
    }

    // Remove the old key once the new one is proved
    val removal = b.removal
    // The same pattern as the clean-up dialog, for the single old key that removal names.
    if (removal != null) {
        val st = removal
        val server = c.servers.firstOrNull { it.id == st.serverId }
        if (server != null) {
            LpDialog(
                title = "Remove the old key?",
                onDismiss = { b.removal = null; err.value = "" },
                confirm = {
                    LpTextButton(
                        onClick = {
                            busy.value = true
                            scope.launch { removeOldBankKey(b, err, busy) }
                        },
                        LpIcons.trash, Lp.red,
                        enabled = !busy.value
                    ) {
                        // The spinner takes the place of "Remove" while busy.
                        if (busy.value) {
                            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp, color = Lp.red)
                        } else Text("Remove")
                    }
                }
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap), horizontalAlignment = Alignment.Start) {
                    Fact("The new key works on " + server.name, LpIcons.check, Lp.green)
                    Fact("It is handed to LibreVault", LpIcons.shield)
                    Fact("Remove " + st.label + " from the server?", LpIcons.trash)
                    if (err.value.isNotBlank()) NoteLine(err.value, Lp.red, LpIcons.warn)
                }
            }
        }
    }
}

/**
 * Shows a navigation card whose subtitle summarises what is kept for server s. Tapping it opens
 * that server's KEYS section.
 */
@Composable
fun KeptKeysCard(c: Controller, s: org.zalvotix.admin.model.Server, what: String) {
    c.secretsRev // read so the card recomposes when the secrets change
    // The cases are checked in order. Unavailable secrets win over everything else. what == "keys"
    // gives the key summary, and any other value gives the VPN config summary.
    val sub = when {
        !c.secretsAvailable -> LibreVaultNeeded.line(c.secrets.status)
        // listOfNotNull drops the enrolled part when it is null. For example, a kept server key on
        // a server this device is not enrolled on gives "Server key kept". When both apply, the
        // result is "Server key kept · this device enrolled".
        what == "keys" -> listOfNotNull(
            if (c.enroll.serverKey(s) != null) "Server key kept" else "No server key kept",
            if (c.enroll.enrolledOn(s)) "this device enrolled" else null
        ).joinToString(" · ")
        else -> {
            val mine = c.devices.devicesOf(s)
            if (mine.isEmpty()) "No VPN configs of yours"
            else {
                // For example, 3 configs with 2 private keys kept gives "2 of 3 made here". When
                // all 3 are kept, the subtitle is "3 made here · kept on this device".
                val kept = mine.count { c.devices.privateKey(it) != null }
                if (kept == mine.size) "${mine.size} made here · kept on this device"
                else "$kept of ${mine.size} made here"
            }
        }
    }
    // The card opens the same KEYS section whichever summary it shows.
    NavCard(LpIcons.lock, "Keys and configs", sub) { c.openSection(s, ServerSection.KEYS) }
}

private fun readFoundationPageNote(note: MutableState<String>): String = (note).value

private fun writeFoundationPageNote(note: MutableState<String>, value: String) {
    note.value = (value)
}

private fun foundationPageNoteChanged(note: MutableState<String>, it: String) {
    writeFoundationPageNote(note, it)
}

/**
 * Lowercases only the first character of the title. For example, "Password login" becomes
 * "password login".
 */
internal fun accessServerKeysTitle(c: Controller, it: AccessPart): CharSequence {
    return accessLook(c, it.key).title.replaceFirstChar { ch -> ch.lowercase() }
}

private fun readEditing(editing: MutableState<String>): String = (editing).value

private fun writeEditing(editing: MutableState<String>, value: String) {
    editing.value = (value)
}

private fun readReference_unknown(unknownFp: MutableState<String>): String = (unknownFp).value

private fun writeReference_unknown(unknownFp: MutableState<String>, value: String) {
    unknownFp.value = (value)
}

private fun readRemove(removeFp: MutableState<String?>): String? = (removeFp).value

private fun writeRemove(removeFp: MutableState<String?>, value: String?) {
    removeFp.value = (value)
}

/**
 * The checks run in order. Our own fingerprint comes first, then the comment test, then the name
 * of an enrolled device with the same SSH fingerprint, then the comment. The last fallback is the
 * first 24 characters of the fingerprint.
 */
internal fun keyName(meFp: String, c: Controller, k: KeyRecord): String = when {
    k.fp == meFp -> "This " + here(c)
    // keys with this comment were made by the old desktop app
    k.comment.contains("libreadmin-key", ignoreCase = true) -> "Old desktop app key"
    else -> c.settings.enrolled.firstOrNull { it.sshFp == k.fp }?.name
        ?: k.comment.ifBlank { k.fp.take(24) }
}

/** When [k] was added, as "3 days ago", or null when that is not known. */
private fun tsOf(c: Controller, k: KeyRecord): String? =
    k.addedAt.takeIf { it > 0L }?.let { Fmt.ago(it, c.p.now()) }

/**
 * Keeps places that start with "server:" and takes the second colon-separated field as the id. For
 * example, "server:7" and "server:7:root" both give "7" and so one server. Ids not found in
 * c.servers are dropped.
 */
private fun serversFor(c: Controller, k: KeyRecord): List<org.zalvotix.admin.model.Server> =
    k.places.filter { it.startsWith("server:") }
        .map { it.split(':')[1] }
        .distinct()
        .mapNotNull { id -> c.servers.firstOrNull { s -> s.id == id } }

private fun unknownKeyServerLabel(it: org.zalvotix.admin.model.Server): CharSequence = it.name

private fun removeKeyServerLabel(it: org.zalvotix.admin.model.Server): CharSequence = it.name

/**
 * Closes the confirm prompt first, then launches the removal on c.scope.
 */
private fun confirmRemoveKey(c: Controller, removeFp: MutableState<String?>, where: List<org.zalvotix.admin.model.Server>, fp: String) {
    writeRemove(removeFp, null)
    c.scope.launch { removeKeyFromServers(where, c, fp) }
}

private fun readAuto_cls(cls: MutableState<KeyClass>): KeyClass = (cls).value

private fun writeAuto_cls(cls: MutableState<KeyClass>, value: KeyClass) {
    cls.value = (value)
}

private fun readPurpose(purpose: MutableState<String>): String = (purpose).value

private fun writePurpose(purpose: MutableState<String>, value: String) {
    purpose.value = (value)
}

private fun readErr(err: MutableState<String>): String = (err).value

private fun writeErr(err: MutableState<String>, value: String) {
    err.value = (value)
}

private fun readBusy(busy: MutableState<Boolean>): Boolean = (busy).value

private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = (value)
}

/** Runs the clean-up the panel previewed; its error, or nothing, goes to [err], then [busy] clears. */
private suspend fun cleanupBankKeys(b: org.zalvotix.admin.app.BankHub, err: MutableState<String>, busy: MutableState<Boolean>) {
    // A null result from confirmCleanup becomes "", which hides the error note. busy is then
    // cleared.
    err.value = b.confirmCleanup() ?: ""
    busy.value = false
}

/** Runs the pending removal of the old key; its error, or nothing, goes to [err], then [busy] clears. */
private suspend fun removeOldBankKey(b: org.zalvotix.admin.app.BankHub, err: MutableState<String>, busy: MutableState<Boolean>) {
    // As in cleanupBankKeys: a null result clears the error, and then busy is cleared.
    err.value = b.confirmRemoval() ?: ""
    busy.value = false
}

/** Takes the key [fp] off each server in [where]; a failure on one server does not stop the rest. */
private suspend fun removeKeyFromServers(where: List<org.zalvotix.admin.model.Server>, c: Controller, fp: String) {
    where.forEach { s -> runCatching { c.bank.removeKey(s, fp) } }
}
