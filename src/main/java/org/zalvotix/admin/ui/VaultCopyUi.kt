/*
 * Draws the Compose screens that follow a vault copy run and a server removal, plus two cards that
 * list vault standbys. Each screen reads its state from a hub on the Controller (c.vaultCopy or
 * c.removal). It then shows an outcome banner, a numbered list of steps, and buttons that call
 * back into that hub. Both screens call leave() from their back and Done buttons and also from a
 * DisposableEffect when they leave composition. The backup card keeps local busy and note state,
 * and removes leftover copies in a coroutine tied to the card.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.CopyOutcome
import org.zalvotix.admin.app.RemoveOutcome
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.StandbyInfo
import org.zalvotix.admin.app.RemoveStep
import org.zalvotix.admin.app.VaultCopyRun
import org.zalvotix.admin.app.VcCopyRow
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.Fmt

/**
 * Looks up the server by id first, so nothing is drawn for an id that is not in c.servers. The run
 * is drawn only when its serverId matches this screen's id.
 */
@Composable
fun VaultCopyScreen(c: Controller, serverId: String) {
    val server = c.servers.firstOrNull { it.id == serverId }
    // With no matching server, the screen switches to Home and returns before any header or effect
    // is set up.
    if (server == null) { c.screen = Screen.Home; return }
    val hub = c.vaultCopy
    // The effect is keyed on serverId, so a new id disposes the old effect, which calls leave, and
    // then starts a fresh one.
    DisposableEffect(serverId) { onDispose { hub.leave() } }

    Column(Modifier.fillMaxSize()) {
        Page {
            Header("Vault copy", server.name, onBack = { hub.leave(); c.goBack() },
                icon = LpIcons.libreVault)
            Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap)) {
                // A run that belongs to another server counts as no run, so the body falls back to
                // its idle state.
                val run = hub.run?.takeIf { it.serverId == serverId }
                VaultCopyBody(c, run)
            }
        }
    }
}

/**
 * Picks the banner from two inputs: the outcome and whether the run is turning the copy on or off.
 * A null run shows only the idle text and a Done button.
 */
@Composable
fun ColumnScope.VaultCopyBody(c: Controller, run: VaultCopyRun?) {
    if (run == null) {
        PageState(null, "Nothing is happening",
            "Open LibreVault and choose Keep a copy to start.", tone = Lp.cyan)
        PillButton("Done", LpIcons.check, { c.vaultCopy.leave(); c.goBack() },
            Modifier.fillMaxWidth(), PillStyle.POSITIVE)
        return
    }
    val on = run.turningOn
    when (run.outcome) {
        // NONE covers two cases: a run held back by a waiting note, and a run that is in progress.
        // The in-progress text changes with the direction of the run.
        CopyOutcome.NONE -> if (run.waitingNote != null) {
            PageState(null, "Waiting for setup to finish",
                "The copy starts by itself as soon as ${run.serverName} is set up.", tone = Lp.cyan)
        } else {
            PageState(null,
                if (on) "Setting up the copy…" else "Turning the copy off…",
                if (on) "A read-only copy of your passwords is being kept on ${run.backupName}, " +
                    "so you can still reach them if ${run.serverName} is switched off. " +
                    "If anything fails, everything goes back."
                else "The copy on ${run.backupName} is being deleted.",
                tone = Lp.cyan)
        }
        // The heading follows the direction, while the body text is always run.message.
        CopyOutcome.DONE -> PageState(null,
            if (on) "The copy is on" else "The copy is off",
            run.message, tone = Lp.green)
        CopyOutcome.DONE_LEFTOVER -> PageState(null,
            "The copy is off, one thing left", run.message, tone = Lp.amber)
        CopyOutcome.ROLLED_BACK -> PageState(null,
            "Stopped · nothing was changed", run.message, tone = Lp.amber)
        CopyOutcome.STOPPED -> PageState(null,
            "Stopped · the copy is still on", run.message, tone = Lp.amber)
        CopyOutcome.ROLLBACK_FAILED -> PageState(null,
            "Stopped · needs a look", run.message, tone = Lp.red)
    }

    LpCard {
        CardTitle(LpIcons.libreVault, "Steps", if (on) "In this order" else "Two steps")
        Spacer(Modifier.height(Dim.headerGap))
        // Only index 0 is passed as first, so every later step gets first = false.
        run.steps.forEachIndexed { i, st ->
            EntryBox(first = i == 0) { VaultCopyStep(st, i) }
        }
    }

    // Done appears only after the run has finished. Until then, the header's back button is the
    // way out, and it also calls leave.
    if (run.finished) {
        PillButton("Done", LpIcons.check, { c.vaultCopy.leave(); c.goBack() },
            Modifier.fillMaxWidth(), PillStyle.POSITIVE)
    }
}

/**
 * One server's removal: where it stands, its steps, and the buttons that
 * fit the current outcome.
 */

@Composable
fun RemoveServerScreen(c: Controller) {
    val hub = c.removal
    // Keyed on Unit, this effect is set up once and calls leave only when the screen leaves
    // composition.
    DisposableEffect(Unit) { onDispose { hub.leave() } }

    Column(Modifier.fillMaxSize()) {
        Page {
            Header("Remove server", hub.serverName, onBack = { hub.leave(); c.goBack() },
                icon = LpIcons.trash)
            Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap)) {
                RemoveServerBody(c)
            }
        }
    }
}

/**
 * The banner and the buttons both switch on hub.outcome. ASK offers three choices, DONE and
 * DONE_LEFT offer Done, and WORKING offers no button.
 */
@Composable
fun ColumnScope.RemoveServerBody(c: Controller) {
    val hub = c.removal
    val name = hub.serverName

    when (hub.outcome) {
        RemoveOutcome.WORKING -> PageState(null, "Removing $name…",
            "This computer is signed out of it first, then it is forgotten here.", tone = Lp.cyan)
        RemoveOutcome.ASK -> PageState(null, "$name did not answer",
            hub.message, tone = Lp.amber)
        RemoveOutcome.DONE -> PageState(null, "$name was removed",
            hub.message, tone = Lp.green)
        RemoveOutcome.DONE_LEFT -> PageState(null,
            "Removed here, one thing left", hub.message, tone = Lp.amber)
    }

    LpCard {
        CardTitle(LpIcons.list, "Steps", "In this order")
        Spacer(Modifier.height(Dim.headerGap))
        hub.steps.forEachIndexed { i, st ->
            EntryBox(first = i == 0) { RemoveStepEntry(st, i) }
        }
    }

    // WORKING falls into else, so no buttons show while the removal runs.
    when (hub.outcome) {
        RemoveOutcome.ASK -> {
            PillButton("Try again", LpIcons.refresh, { hub.retry() }, Modifier.fillMaxWidth(),
                PillStyle.PRIMARY)
            // This is the only DANGER-styled choice; it goes through with the removal even though
            // the server did not answer.
            PillButton("Remove from this device anyway", LpIcons.trash,
                { hub.removeAnyway() }, Modifier.fillMaxWidth(), PillStyle.DANGER)
            PillButton("Keep $name", LpIcons.x, { hub.cancel() }, Modifier.fillMaxWidth(),
                PillStyle.PRIMARY)
        }
        RemoveOutcome.DONE, RemoveOutcome.DONE_LEFT ->
            PillButton("Done", LpIcons.check, { hub.leave(); c.goBack() },
                Modifier.fillMaxWidth(), PillStyle.POSITIVE)
        else -> {}
    }
}

// --- standbys ---------------------------------------------------------------
//
// Two cards: on a normal server, the LibreVault copies kept of it are listed;
// on a LibreVault server, the copies it has been asked to keep are listed.

private fun standbyTint(m: StandbyInfo.Mark): Color = when (m) {
    // This when is an exhaustive expression over the three marks, so adding a mark breaks
    // compilation here until it gets a colour.
    StandbyInfo.Mark.GREEN -> Lp.green
    StandbyInfo.Mark.AMBER -> Lp.amber
    StandbyInfo.Mark.RED -> Lp.red
}

/**
 * Pairs with standbyTint, so each tag's word and colour come from the same mark.
 */
private fun standbyWord(m: StandbyInfo.Mark): String = when (m) {
    StandbyInfo.Mark.GREEN -> "Up to date"
    StandbyInfo.Mark.AMBER -> "Behind"
    StandbyInfo.Mark.RED -> "Needs a look"
}

/**
 * The one line a normal server gets about its standbys.
 */
fun standbySummary(list: List<StandbyInfo>): String {
    if (list.isEmpty()) return "None yet"
    // behind is true when every standby is GREEN, so !behind means at least one is amber or red.
    val behind = list.all { it.mark == StandbyInfo.Mark.GREEN }
    return when {
        !behind -> {
            // Only the first non-green standby in list order is named. For example, [GREEN a,
            // AMBER b, RED c] gives "b (label) is behind", even though c is red.
            val first = list.first { it.mark != StandbyInfo.Mark.GREEN }
            "${first.hostName} (${first.appLabel}) is " +
                if (first.mark == StandbyInfo.Mark.RED) "not working" else "behind"
        }
        // Reached only when all standbys are green: one gives "1 standby, up to date", three give
        // "3 standbys, all up to date".
        list.size == 1 -> "1 standby, up to date"
        else -> "${list.size} standbys, all up to date"
    }
}

/**
 * Draws nothing for a server with no standbys. now is read once per composition, so every entry's
 * age uses the same reference time.
 */
@Composable
fun StandbysCard(c: Controller, s: Server) {
    val keptBy = c.vaultCopy.standbysOf(s)
    if (keptBy.isEmpty()) return
    val now = c.p.now()
    LpCard {
        CardTitle(LpIcons.libreVault, "Vault standbys",
            standbySummary(keptBy)) { standbysSubtitle(s) }
        keptBy.forEachIndexed { i, st ->
            EntryBox(first = i == 0) {
                StandbyEntry(st, now)
            }
        }
    }
}

/**
 * Lists only active rows kept on this server and marks any that are leftovers. busy and note live
 * in remember, so they survive recomposition but reset when the card leaves composition.
 */
@Composable
fun BackupStandbysCard(c: Controller, bs: Server) {
    val rows = (c.vaultCopy.rows[bs.id].orEmpty()).filter { it.active }
    if (rows.isEmpty()) return
    val now = c.p.now()
    val left = c.vaultCopy.leftovers(bs)
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }

    LpCard {
        CardTitle(LpIcons.libreVault, "LibreVault standbys",
            if (rows.size == 1) "1 copy kept here" else "${rows.size} copies kept here") {
            backupStandbysSubtitle(bs)
        }
        rows.forEachIndexed { i, r ->
            // A copy still waiting to be removed counts as behind, whatever it reports.
            val old = left.any { (_, row) -> row.id == r.id }
            // Checks run in order, and a leftover wins over everything else. For example, a
            // leftover row reporting "failing" is marked AMBER, not RED.
            val mark = when {
                old -> StandbyInfo.Mark.AMBER
                r.state == "failing" || r.state == "older-refused" ||
                    r.state == "version-skew" -> StandbyInfo.Mark.RED
                r.late || r.state == "stale" -> StandbyInfo.Mark.AMBER
                else -> StandbyInfo.Mark.GREEN
            }
            EntryBox(first = i == 0) {
                BackupStandbyEntry(mark, r, now, old)
            }
        }

        // The note holds the text from the last removal. An empty result joins to "", so the line
        // stays hidden.
        if (note.isNotBlank())
            NoteLine(note, Lp.amber, LpIcons.warn)

        if (left.isNotEmpty()) {
            Spacer(Modifier.height(Dim.headerGap))
            // While busy, the label ignores the count, so the button reads "Removing…" even with
            // several leftovers.
            val label = when {
                busy -> "Removing…"
                left.size == 1 -> "Remove the old copy"
                else -> "Remove ${left.size} old copies"
            }
            // busy is set before launch, so the button shows busy at once; the helper clears it in
            // finally. The scope comes from rememberCoroutineScope, so leaving composition cancels
            // the removal.
            PillButton(label, LpIcons.trash,
                { busy = true; scope.launch { removeLeftovers(c, bs, { note = it }, { busy = it }) } },
                Modifier.fillMaxWidth(), PillStyle.DANGER, busy = busy)
        }
    }
}

/** One step of a vault copy run: its mark and its label. */
@Composable
private fun VaultCopyStep(st: VaultCopyRun.Step, i: Int) {
    // DONE is green, FAILED is amber, and every other state is grey. Only a WAITING step shows its
    // 1-based number, so the third step, while waiting, shows 3.
    Row(verticalAlignment = Alignment.CenterVertically) {
        StepMark(
            tone = when (st.state) {
                VaultCopyRun.State.DONE -> org.zalvotix.admin.app.MoveTone.GREEN
                VaultCopyRun.State.FAILED -> org.zalvotix.admin.app.MoveTone.AMBER
                else -> org.zalvotix.admin.app.MoveTone.GREY
            },
            number = if (st.state == VaultCopyRun.State.WAITING) i + 1 else null,
            running = st.state == VaultCopyRun.State.NOW,
        )
        Spacer(Modifier.width(12.dp))
        // Waiting labels are muted; labels in every other state are strong.
        Text(st.label, color = if (st.state == VaultCopyRun.State.WAITING) Lp.muted else Lp.strong,
            style = MaterialTheme.typography.bodyMedium)
    }
}

/** One step of a removal: its mark, its label and its note when it has one. */
@Composable
private fun RemoveStepEntry(st: RemoveStep, i: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // SKIPPED is treated like WAITING for both the number and the muted label, so a skipped
        // step looks the same as one not reached yet. WORKING draws the running mark.
        StepMark(
            tone = when (st.state) {
                RemoveStep.State.DONE -> org.zalvotix.admin.app.MoveTone.GREEN
                RemoveStep.State.FAILED -> org.zalvotix.admin.app.MoveTone.AMBER
                else -> org.zalvotix.admin.app.MoveTone.GREY
            },
            number = if (st.state == RemoveStep.State.WAITING || st.state == RemoveStep.State.SKIPPED) i + 1 else null,
            running = st.state == RemoveStep.State.WORKING,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(st.label, color = if (st.state == RemoveStep.State.WAITING || st.state == RemoveStep.State.SKIPPED) Lp.muted else Lp.strong,
                style = MaterialTheme.typography.bodyMedium)
            // The note line is left out when the note is blank.
            if (st.note.isNotBlank()) Text(st.note, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** What the standbys of a normal server are, behind the card's info button. */
@Composable
private fun standbysSubtitle(s: Server) {
    // The server name appears twice in the info text.
    InfoButton("Vault standbys", "A standby is a read-only copy of ${s.name}'s passwords kept on another " +
        "server, so you can still reach them if ${s.name} is switched off.")
}

/** One standby kept of this server: where it is, how it is doing and when it last fetched. */
@Composable
private fun StandbyEntry(st: StandbyInfo, now: Long) {
    // The status line falls through four cases in order: no row, a shown error, a fetch time, then
    // "Not fetched yet". An error shows only when the mark is not GREEN, so a green standby that
    // has an old error shows its fetch time instead.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${st.hostName} (${st.appLabel})", color = Lp.strong, style = MaterialTheme.typography.bodyLarge)
            val r = st.row
            val line = when {
                r == null -> "No check yet"
                r.lastError.isNotBlank() && st.mark != StandbyInfo.Mark.GREEN -> r.lastError
                // Fmt.ago is given the same now as every other entry in the card.
                r.fetchedMs != null -> "Fetched ${Fmt.ago(r.fetchedMs, now)}"
                else -> "Not fetched yet"
            }
            Text(line, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        Tag(standbyWord(st.mark), standbyTint(st.mark))
    }
}

/** What this LibreVault server keeps for others, behind the card's info button. */
@Composable
private fun backupStandbysSubtitle(bs: Server) {
    InfoButton("LibreVault standbys", "${bs.name} keeps read-only copies of other servers' passwords, " +
        "so they can still be reached if their own server is switched off.")
}

/** One copy kept on this server: whose it is, how it is doing, and whether it is left over. */
@Composable
private fun BackupStandbyEntry(mark: StandbyInfo.Mark, r: VcCopyRow, now: Long, old: Boolean) {
    // A leftover's text comes before any error. Its tag reads "Old" but takes its colour from
    // mark, which the card sets to AMBER for leftovers.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // The app label comes from Standbys.appLabel(r.app), not from a label stored on the
            // row.
            Text("${r.serverName} (${org.zalvotix.admin.app.Standbys.appLabel(r.app)})", color = Lp.strong,
                style = MaterialTheme.typography.bodyLarge)
            val line = when {
                old -> "No longer needed, to remove"
                r.lastError.isNotBlank() && mark != StandbyInfo.Mark.GREEN -> r.lastError
                r.fetchedMs != null -> "Fetched ${Fmt.ago(r.fetchedMs, now)}"
                else -> "Not fetched yet"
            }
            Text(line, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        Tag(if (old) "Old" else standbyWord(mark), standbyTint(mark))
    }
}

/** Removes the copies this server no longer needs; what was not removed goes to [setNote]. */
private suspend fun removeLeftovers(c: Controller, bs: Server, setNote: (String) -> Unit, setBusy: (Boolean) -> Unit) {
    // The strings returned by removeLeftovers are joined with single spaces into the note. If the
    // call throws, setNote is skipped and the old note stays. finally still clears busy, whether
    // the call succeeds, throws or is cancelled.
    try {
        setNote(c.vaultCopy.removeLeftovers(bs).joinToString(" "))
    } finally {
        setBusy(false)
    }
}
