/*
 * Draws a server move's progress in Compose: a status card for the current step, one card for each
 * group of steps, and a pop-up sheet for the step the user taps. ProcessCards asks the
 * controller's move hub for a view of the move and hands each group to ProcessGroupBox, whose rows
 * report a tap by step id; that id picks the step StepSheet draws. StepSheet turns the step's
 * state, mode and line into buttons that call back into the hub, and asks through ConfirmSheet
 * before steps that cannot be undone. ProcessLine names a server's live move in a smaller card
 * that opens the move screen. Only the open step, the unfolding of groups, the confirmations and
 * the typed rescue password are held here; everything else is read from the controller and its hub
 * each time the UI composes.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.GroupView
import org.zalvotix.admin.app.MoveTone
import org.zalvotix.admin.app.ProcState
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerMoveHub
import org.zalvotix.admin.app.StepView
import org.zalvotix.admin.app.bytesWords
import org.zalvotix.admin.app.cancelMove
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.model.plural

/**
 * Gives a step mark its tone: done is green, failed is red, both states that wait on a person are
 * amber, and steps not yet settled are grey. The when has no else, so a new ProcState value does
 * not compile here until it is given a tone.
 */
private fun stateTone(s: ProcState): MoveTone = when (s) {
    ProcState.DONE -> MoveTone.GREEN
    ProcState.FAILED -> MoveTone.RED
    ProcState.NEEDS_YOU, ProcState.BY_HAND -> MoveTone.AMBER
    ProcState.WAITING, ProcState.RUNNING -> MoveTone.GREY
}

/** The icon for a way a step can run. */
private fun procModeIcon(m: StepMode): ImageVector = when (m) {
    StepMode.AUTO -> LpIcons.refresh
    StepMode.CHECK -> LpIcons.eye
    StepMode.MANUAL -> LpIcons.edit
}

/** A step's mode in words. */
private fun procModeWords(m: StepMode): String = when (m) {
    // These words also become a step row's detail when the step has no line of its own and does
    // not run automatically.
    StepMode.AUTO -> "Automatic"
    StepMode.CHECK -> "Check only"
    StepMode.MANUAL -> "I'll do it myself"
}

/** A step's mode as the picker shows it. */
private fun procModeLine(m: StepMode): String = when (m) {
    StepMode.AUTO -> "${Brand.name} runs it and watches"
    StepMode.CHECK -> "Looks, changes nothing"
    StepMode.MANUAL -> "You run the command, ${Brand.name} checks it"
}

/** The detail for the current step: the app count, with the bytes where
 *  they are known, while apps move; else the hub's step note. */
private fun detailLine(hub: ServerMoveHub, m: ServerMove, v: StepView): String? {
    // while apps move, the count and the bytes carry the detail
    if (v.step.id == "live" || v.step.id == "final" || v.step.id == "apply") {
        // Only the steps with the ids live, final and apply get a count. For example, 3 of 5 apps
        // done on live, with known bytes, reads "3 of 5 apps", a middle dot, then both byte
        // amounts in bytesWords' words.
        val total = m.appsTotal
        // coerceAtMost keeps the count within the total, so 7 done of 5 reads "5 of 5 apps". With
        // a total of 0 the text is null.
        val text = (if (total > 0) "${m.appsDone.coerceAtMost(total)} of $total apps" else null)?.let {
            // Bytes are added only on live and final and only when a byte total is known; apply
            // always shows the bare count.
            it + if (v.step.id != "apply" && m.bytesTotal > 0L)
                " \u00b7 ${bytesWords(m.bytesDone)} of ${bytesWords(m.bytesTotal)}"
            else ""
        }
        // When no apps are counted the function falls through to the hub's note, as it does for
        // every other step.
        if (text != null) return text
    }
    // A blank note gives null, and the caller then adds nothing to its line.
    return hub.stepNote.takeIf { it.isNotBlank() }
}

/** The move's current step on a status card, its groups of steps, and
 *  the sheet of the step that is open. */
@Composable
fun ColumnScope.ProcessCards(c: Controller, m: ServerMove) {
    val hub = c.serverMove
    val v = hub.view(m)
    // which step the pop-up shows, by id
    var open by remember { mutableStateOf(hub.shownStep) }
    val cur = v.current
    // Both must hold. Inside the status card's block the move's state is already "running", so
    // there this equals hub.running.
    val running = hub.running && m.state == "running"

    // only while a move is still to go
    if (m.state == "running" && cur != null) {
        // A step waiting on the person counts only while nothing runs. It turns the card to a
        // warning with the alert icon; otherwise the card shows the clock icon while idle.
        val needsHand =
            !running && (cur.state == ProcState.NEEDS_YOU || cur.state == ProcState.BY_HAND)
        var sub = ""
        // With position 3 of 9 and no pause this reads "Step 3 of 9", plus a middle dot and the
        // detail line only while running. Paused and idle reads "Step 3 of 9 · Paused"; paused
        // while the step still runs leaves the Paused word off.
        if (!v.paused || running) {
            sub = "Step ${v.position} of ${v.total}"
            detailLine(hub, m, cur)?.takeIf { running }?.let { sub += " \u00b7 $it" }
        } else {
            sub = "Step ${v.position} of ${v.total} \u00b7 Paused"
        }
        StatusCard(
            tone = if (needsHand) Tone.WARN else Tone.PLAIN,
            title = cur.step.title,
            line = sub,
            icon = if (running) LpIcons.refresh else if (needsHand) LpIcons.alert else LpIcons.clock,
            infoTitle = "The steps",
            info = "A move is a list of steps. Each one checks itself. Tap a step to run it by itself, only check it, or do it yourself."
        ) {
            // Since running equals hub.running inside this block, exactly one branch applies:
            // progress and pause while running, continue and cancel while idle.
            when {
                running -> {
                    // A null fraction leaves the bar out, and the pause button stands alone.
                    val fr = hub.fraction(m)
                    if (fr != null) {
                        LinearProgressIndicator(
                            progress = { fr },
                            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                            color = Lp.cyan,
                            trackColor = Lp.cyan.copy(alpha = 0.2f)
                        )
                    }
                    // Once a pause is set the button goes away, so a pause cannot be asked for
                    // twice.
                    if (!v.paused) {
                        PillButton(
                            text = "Pause after this step",
                            icon = LpIcons.pause,
                            onClick = { hub.pause(m.id) },
                            modifier = Modifier.fillMaxWidth(),
                            style = PillStyle.OUTLINED
                        )
                    }
                }
                !hub.running -> {
                    // Continue stays disabled while the hub says the current step needs an OK.
                    PillButton(
                        text = "Continue",
                        icon = LpIcons.arrowRight,
                        onClick = { hub.continueRun(m.id) },
                        style = PillStyle.PRIMARY,
                        enabled = !hub.needsOk(m, cur.step),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Stops the move, cleaning up on both machines (cancelMove).
                    PillButton("Cancel", LpIcons.x, { c.scope.launch { hub.cancelMove(m, m.id) } },
                        Modifier.fillMaxWidth(), PillStyle.OUTLINED)
                }
            }
        }
    }

    // The groups are drawn whether or not the move is running. Each row's tap sets open to that
    // step's id, which brings up its sheet below.
    for (g in v.groups) {
        ProcessGroupBox(hub, m, g, running) { open = it }
    }

    // An id that matches no step in the view draws nothing but stays in open. Closing the sheet
    // clears it.
    open?.let { id ->
        val sv = v.all.firstOrNull { it.step.id == id }
        if (sv != null) StepSheet(c, m, sv) { open = null }
    }
}

/**
 * The match is on the exact title text; "Move" and any title not listed both get the two-way
 * arrows.
 */
private fun groupIcon(title: String): ImageVector = when (title) {
    "Switch" -> LpIcons.globe
    "Confirm" -> LpIcons.check
    "Prepare the new server" -> LpIcons.server
    "Move" -> LpIcons.bothWays
    else -> LpIcons.bothWays
}

/** One group of steps as a card. A finished group of more than three
 *  steps shows its last two and folds the rest behind a tappable row. */
@Composable
private fun ProcessGroupBox(
    hub: ServerMoveHub,
    m: ServerMove,
    g: GroupView,
    running: Boolean,
    open: (String) -> Unit
) {
    // Keyed on the group's title, so a different group drawn in this place starts folded again.
    // Once unfolded, a group stays unfolded, since nothing here sets this back to false.
    var all by remember(g.title) { mutableStateOf(false) }
    // only a finished group folds: a step is never hidden while in
    // progress
    val finished = g.done == g.steps.size
    // For example, a finished group of 5 shows steps 4 and 5, and the fold row counts 3 earlier
    // steps. A finished group of 3 or fewer never folds.
    val collapse = finished && !all && g.steps.size > 3
    val shown = if (collapse) g.steps.takeLast(2) else g.steps

    val cur = g.current
    // Finished reads like "5 of 5 done". A group whose steps are numbered 4 to 7 with step 6
    // current reads "Step 3 of 4", from 6's place in the list plus one. A group that has not
    // started shows only its step count.
    val reason = when {
        finished -> "${g.done} of ${g.steps.size} done"
        cur != null && (g.done > 0 || cur.number > g.steps.first().number) ->
            "Step ${g.steps.indexOf(cur) + 1} of ${g.steps.size}"
        else -> plural(g.steps.size, "step")
    }

    LpCard {
        CardTitle(
            icon = groupIcon(g.title),
            title = g.title,
            info = { RightMeta(reason) }
        )
        Column(
            modifier = Modifier.padding(top = Dim.headerGap),
            verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)
        ) {
            for (sv in shown) {
                // Only the running step, and only while the move runs, gets the moving mark and
                // its sub-steps.
                StepRow(hub, sv, running && sv.state == ProcState.RUNNING) { open(sv.step.id) }
            }
            // only while some steps are folded away
            if (shown.size < g.steps.size) {
                // Tapping the fold row unfolds the whole group for as long as this stays composed.
                EntryBox(
                    modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button) { all = true }
                ) {
                    GroupStepsEntry(g, shown)
                }
            }
        }
    }
}

/** The tappable row for one step; the running one lists its sub-steps. */
@Composable
private fun StepRow(hub: ServerMoveHub, sv: StepView, running: Boolean, tap: () -> Unit) {
    EntryBox(modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button, onClick = tap)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Waiting and running steps show their number; settled steps show only the mark's
            // tone.
            StepMark(
                tone = stateTone(sv.state),
                number = if (sv.state == ProcState.WAITING || sv.state == ProcState.RUNNING) sv.number else null,
                running = running
            )
            Spacer(Modifier.width(12.dp))
            // The weight lets the title column take the spare width, so the state word at the
            // right keeps its own width.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    text = sv.step.title,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = if (sv.state == ProcState.WAITING) Lp.muted else Lp.strong,
                        fontWeight = if (sv.state == ProcState.WAITING) FontWeight.Normal else FontWeight.SemiBold
                    )
                )
                // the step's line, else the way it runs unless automatic
                val detail = sv.line.ifBlank { if (sv.mode != StepMode.AUTO) procModeWords(sv.mode) else "" }
                // An automatic step with a blank line shows no detail at all; a failed step's line
                // is drawn in red.
                if (detail.isNotBlank()) {
                    Text(
                        text = detail,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (sv.state == ProcState.FAILED) Lp.red else Lp.faint,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // the sub-steps of the running step
                if (running) SubSteps(hub.stepTrail.toList())
            }
            Spacer(Modifier.width(8.dp))
            // A done step that was run by hand reads "By hand" rather than the state's own words.
            val word =
                if (sv.state == ProcState.DONE && sv.mode == StepMode.MANUAL) "By hand"
                else sv.state.words
            // These colors follow stateTone, except that waiting and running use the muted text
            // color instead of grey.
            val color = when (sv.state) {
                ProcState.DONE -> Lp.green
                ProcState.FAILED -> Lp.red
                ProcState.NEEDS_YOU, ProcState.BY_HAND -> Lp.amber
                else -> Lp.muted
            }
            Text(word, style = MaterialTheme.typography.labelMedium, color = color)
        }
    }
}

/** The sub-steps of the running step, most recent last and drawn in the
 *  accent. The last four show; the earlier ones are only counted. */
@Composable
private fun SubSteps(lines: List<String>) {
    // With no sub-steps nothing is drawn, not even the top padding.
    if (lines.isEmpty()) return
    val keep = 4
    // For 6 lines, drop is 2: the column reads "2 earlier" and then the last four lines. With 3
    // lines drop is negative and no count is shown.
    val drop = lines.size - keep
    val shown = lines.takeLast(keep)
    Column(
        modifier = Modifier.padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        if (drop > 0) Text("$drop earlier", style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        // The last line is the one in progress: an arrow in cyan with strong text. The earlier
        // lines get a green check and faint text.
        shown.forEachIndexed { i, l ->
            val last = i == shown.lastIndex
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (last) LpIcons.arrowRight else LpIcons.check,
                    null,
                    tint = if (last) Lp.cyan else Lp.green,
                    modifier = Modifier.size(14.dp)
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = l, style = MaterialTheme.typography.bodySmall, maxLines = 1,
                    color = if (last) Lp.strong else Lp.faint,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/** One step in a pop-up. Everything about it is here: the mode, the
 *  manual command with copy and a terminal, the second question before
 *  what cannot be undone, the rerun, the rescue password and the disk
 *  password. */
@Composable
private fun StepSheet(c: Controller, m: ServerMove, sv: StepView, close: () -> Unit) {
    val hub = c.serverMove
    val step = sv.step
    val clip = LocalClipboardManager.current
    if (step.id == "encrypt") {
        // Keyed on the move id, so this runs when the encrypt sheet first composes. A failed fetch
        // is caught by runCatching, and the sheet draws as before.
        LaunchedEffect(m.id) {
            // fetch the script once while its digest is not known
            if (c.wizard.scriptSha == null) runCatching { c.wizard.fetchScript() }
        }
    }
    // A null command means the step cannot be done by hand: the mode picker leaves MANUAL out and
    // no command block is drawn.
    val manual = step.manualCmd(m)
    var confirmRerun by remember { mutableStateOf(false) }
    var confirmSwitch by remember { mutableStateOf(false) }
    // The typed rescue password lives only in this sheet and is cleared when it is handed to the
    // hub.
    var rescuePw by remember { mutableStateOf("") }

    val done = sv.state == ProcState.DONE
    // by hand only where the step has a command for it
    val modes = buildList {
        add(StepMode.AUTO)
        add(StepMode.CHECK)
        if (manual != null) add(StepMode.MANUAL)
    }
    val needs = sv.state == ProcState.NEEDS_YOU
    // These three flags compare the step's line with fixed text word for word, so each holds only
    // while the hub's line is exactly that text.
    val rescueBlocked = step.id == "rescue" && needs &&
            sv.line == "Needs the rescue password. Your hosting company has just emailed it to you, or a link that shows it."
    val recoveryBlocked = step.id == "encrypt" && needs &&
            sv.line == "The disks are already encrypted, but the set-up did not finish"
    // the unlock step waiting for the disk password: the unlock card
    // does the asking, so there is no "Run now" and no note for it
    val asksPassphrase = step.id == "unlock" && needs &&
            sv.line == "Needs the disk password, typed once"
    // The new server is the move's bId. When it is not in the list, the unlock card is skipped and
    // the erase prompt says "the machine".
    val newServer = c.servers.firstOrNull { it.id == m.bId }

    // No footer when a done step can neither run again nor be finished, or when the rescue or
    // recovery block below carries its own buttons.
    val footer: (@Composable () -> Unit)? = if (
        (done && !step.rerunnable && !step.unfinished(m)) || rescueBlocked || recoveryBlocked
    ) {
        null
    } else {
        {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                // Both the manual and the check-only modes call checkNow; they differ only in
                // wording and style, and a done step gets neither.
                if (sv.mode == StepMode.MANUAL && manual != null) {
                    if (!done) {
                        PillButton(
                            text = "I've done it, check now",
                            icon = LpIcons.check,
                            onClick = { hub.checkNow(m.id, step.id) },
                            style = PillStyle.POSITIVE,
                            busy = hub.running,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                } else if (!done && sv.mode != StepMode.AUTO) {
                    PillButton(
                        text = "Check now",
                        icon = LpIcons.check,
                        onClick = { hub.checkNow(m.id, step.id) },
                        style = PillStyle.PRIMARY,
                        busy = hub.running,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Run now is for an automatic step that is neither done nor running, and not for
                // the unlock step that is waiting for the disk password.
                if (!done && sv.mode == StepMode.AUTO && sv.state != ProcState.RUNNING && !asksPassphrase) {
                    PillButton(
                        text = if (step.destructive) "Run it now" else "Run now",
                        icon = LpIcons.arrowRight,
                        onClick = {
                            // what cannot be undone is asked first
                            if (step.destructive || step.oneWay || step.erases || step.asksFirst)
                                confirmRerun = true
                            else hub.runAgain(m.id, step.id)
                        },
                        style = PillStyle.PRIMARY,
                        busy = hub.running,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // A done step runs again when it can be rerun, or finishes when it is unfinished.
                // Here only oneWay or destructive steps ask first; all others call runAgain with
                // false as the third argument.
                if (done && (step.rerunnable || step.unfinished(m))) {
                    PillButton(
                        text = if (step.unfinished(m)) "Try the rest again" else "Run again",
                        icon = LpIcons.refresh,
                        onClick = {
                            // what cannot be undone is asked first
                            if (step.oneWay || step.destructive) confirmRerun = true
                            else hub.runAgain(m.id, step.id, false)
                        },
                        style = PillStyle.OUTLINED,
                        busy = hub.running,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }

    // The sub-line reads like "Step 4" followed by a middle dot and the state's words.
    LpSheet(
        title = step.title,
        sub = "Step ${sv.number} \u00b7 ${sv.state.words}",
        onClose = close,
        icon = LpIcons.bothWays,
        footer = footer
    ) {
        Fact(step.does, icon = LpIcons.infoCircle)
        // the step's line, unless a block below already says it
        if (sv.line.isNotBlank() && !rescueBlocked && !asksPassphrase) {
            NoteLine(
                text = sv.line,
                color = if (sv.state == ProcState.FAILED) Lp.red else if (recoveryBlocked) Lp.amber else Lp.muted,
                icon = if (sv.state == ProcState.FAILED) LpIcons.warn
                else if (recoveryBlocked) LpIcons.alert else LpIcons.infoCircle
            )
        }
        // the mode, while there is still something to choose
        if (!done || step.rerunnable || step.unfinished(m) || step.manualCmd(m) != null) {
            // The picker offers automatic, check only and, where a command exists, by hand; a
            // choice goes straight to the hub for this move and step.
            SelectField(
                label = "How this step runs",
                options = modes.map { PickOption(it, procModeWords(it), procModeIcon(it), procModeLine(it)) },
                selected = sv.mode,
                onSelect = { hub.setStepMode(m.id, step.id, it) }
            )
        }

        // Only the disks step shows the choice of how the new server's two disks are laid out.
        if (step.id == "disks") {
            DiskChoice(c, m)
        }

        // the rescue password, typed here
        if (rescueBlocked) {
            Fact("Your hosting company emailed it when rescue mode started.", icon = LpIcons.infoCircle)
            // Any error for this move's rescue password is shown above the field.
            hub.rescuePwError[m.id]?.let { NoteLine(it, color = Lp.amber, icon = LpIcons.alert) }
            LpField(
                label = "", value = rescuePw, onChange = { txtVal -> rescuePw = txtVal }, secret = true,
                placeholder = "Rescue password", leading = LpIcons.lock
            )
            // The password is turned into a char array and the field is emptied before the hub
            // gets it; the button stays disabled while the field is blank.
            PillButton(
                text = "Use this password",
                icon = LpIcons.check,
                onClick = {
                    val pw = rescuePw.toCharArray()
                    rescuePw = ""
                    hub.submitRescuePassword(m.id, pw)
                },
                style = PillStyle.POSITIVE,
                busy = hub.running,
                enabled = rescuePw.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            )
        }

        // the disk password, through the unlock card of the new server
        if (asksPassphrase && newServer != null) {
            // Opens the unlock panel for the new server once for each move id. The card is drawn
            // only when the controller's panel belongs to that server.
            LaunchedEffect(m.id) { c.openUnlock(newServer) }
            val unlock = c.unlockPanel?.takeIf { it.serverId == newServer.id }
            if (unlock != null) UnlockCard(c, newServer, unlock)
        }

        // a failed unlock goes on from the unlock card
        if (step.id == "unlock" && sv.state == ProcState.FAILED) {
            PillButton(
                text = "Open the unlock card",
                icon = LpIcons.lock,
                onClick = { close(); hub.openUnlockCard(m.id) },
                style = PillStyle.OUTLINED,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // disks already encrypted but the set-up did not finish: erase
        // and start again, or finish it by hand
        if (recoveryBlocked) {
            // Erasing goes through the confirm sheet at the end; both buttons are disabled while
            // the hub runs.
            PillButton(
                text = "Start again and erase",
                icon = LpIcons.trash,
                onClick = { confirmSwitch = true },
                style = PillStyle.DANGER,
                enabled = !hub.running,
                modifier = Modifier.fillMaxWidth()
            )
            PillButton(
                text = "I'll finish it myself",
                icon = LpIcons.edit,
                onClick = { hub.finishByHand(m.id) },
                style = PillStyle.OUTLINED,
                enabled = !hub.running,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // the command to run by hand, on the server it belongs to
        if (sv.mode == StepMode.MANUAL && manual != null) {
            // The command belongs to the new server (bId) when manual.onNew is set, and to the old
            // one (aId) otherwise.
            val onNew = c.servers.firstOrNull { it.id == if (manual.onNew) m.bId else m.aId }
            if (manual.intro.isNotBlank()) {
                Fact(manual.intro, icon = LpIcons.infoCircle)
            }
            // A blank command shows neither the command box nor the copy button, only the intro.
            if (manual.command.isNotBlank()) {
                EntryBox {
                    Text(manual.command, style = LpText.Mono)
                }
            }
            if (manual.command.isNotBlank()) {
                PillButton(
                    text = "Copy",
                    icon = LpIcons.copy,
                    onClick = {
                        clip.setText(AnnotatedString(manual.command))
                        c.say("Copied the command.")
                    },
                    style = PillStyle.OUTLINED,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // The terminal button needs a known server, a device that can open a terminal, and SSH
            // set up for that server. The sheet closes before the terminal opens.
            if (onNew != null && c.p.device.canTerminal && c.hasSsh(onNew)) {
                PillButton(
                    text = "Open a terminal here",
                    icon = LpIcons.terminal,
                    onClick = { close(); c.ssh(onNew) },
                    style = PillStyle.OUTLINED,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }

        // the hub's last error
        hub.message.takeIf { it.isNotBlank() }?.let { NoteLine(it, color = Lp.red, icon = LpIcons.warn) }
    }

    // The step's own confirm text is used when it has one; otherwise a destructive step warns that
    // apps may stop, and any other step says it cannot be undone.
    if (confirmRerun) {
        ConfirmSheet(
            title = "${step.title}?",
            line = step.confirmText(m)
                ?: if (step.destructive) "${step.does} Your apps may stop for a few minutes. Nothing here can be undone."
                else "${step.does} It cannot be undone.",
            yes = "Yes, run it",
            no = "Not yet",
            icon = LpIcons.alert,
            onYes = {
                confirmRerun = false
                hub.runAgain(m.id, step.id, allowWrite = true)
                close()
            },
            onNo = { confirmRerun = false }
        )
    }
    // Confirming clears the prompt, asks the hub to erase again, then closes the sheet.
    if (confirmSwitch) {
        ConfirmSheet(
            title = "Erase ${newServer?.name ?: "the machine"}?",
            line = "${newServer?.name ?: "The machine"} is erased and encrypted again. Everything on it is lost.",
            yes = "Yes, erase it",
            no = "Not yet",
            danger = true,
            icon = LpIcons.alert,
            onYes = { confirmSwitch = false; hub.eraseAgain(m.id); close() },
            onNo = { confirmSwitch = false }
        )
    }
}

/** The plan for the new server's two disks. */
@Composable
private fun DiskChoice(c: Controller, m: ServerMove) {
    val hub = c.serverMove
    // Keyed on the move id. The mirror check is learned only when a second disk device is set.
    LaunchedEffect(m.id) { if (m.diskDev2.isNotBlank()) hub.prep.learnMirror() }
    // When there are no choices for this move, nothing is drawn.
    val choices = hub.prep.diskChoices(m) ?: return
    // A mirror capability of null or false is treated as not capable, both for the plan and for
    // the note below.
    val selected = hub.prep.effectivePlan(m, hub.mirrorCapable == true)
    SelectField(
        label = "The two disks",
        options = choices.map { (id, title) ->
            PickOption(id, title, if (id == "mirror") LpIcons.copy else LpIcons.server)
        },
        selected = selected,
        onSelect = { hub.setDiskPlan(m.id, it) }
    )
    // said while the disks cannot be mirrored
    if (hub.mirrorCapable != true) {
        EntryBox {
            Text("These disks cannot be mirrored.", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The running move, named on the server it touches. */
@Composable
fun ProcessLine(c: Controller, s: Server) {
    // a server in trouble names its trouble, whatever runs on it
    if (c.recovery.isOpen(s)) {
        // A server under recovery shows only its recovery card, whatever move is live on it.
        RecoverCard(c, s); return
    }
    val hub = c.serverMove
    // A server with no live move, or a move with no current step, draws nothing.
    val m = hub.liveFor(s.id) ?: return
    val v = hub.view(m)
    val cur = v.current ?: return
    // The other server is the far end of the move: the new one when this is the old (aId), and the
    // old one otherwise.
    val other = c.servers.firstOrNull { it.id == if (m.aId == s.id) m.bId else m.aId }
    val title = if (m.aId == s.id) "Moving to ${other?.name ?: "a new server"}"
    else "Moving from ${other?.name ?: "the old server"}"
    // A failed move, or a failed current step, is bad; a step waiting on the person is a warning;
    // all else is plain.
    val tone = when {
        m.state == "failed" || cur.state == ProcState.FAILED -> Tone.BAD
        cur.state == ProcState.NEEDS_YOU || cur.state == ProcState.BY_HAND -> Tone.WARN
        else -> Tone.PLAIN
    }
    StatusCard(
        tone = tone,
        title = title,
        line = "Step ${v.position} of ${v.total} \u00b7 ${cur.step.title}",
        icon = LpIcons.bothWays,
        action = {
            PillButton(
                "Open", LpIcons.arrowRight,
                onClick = { c.screen = Screen.MoveServer(m.aId) },
                style = PillStyle.PRIMARY
            )
        }
    )
}

/** The group's place, at the right of its title. */
@Composable
private fun RightMeta(reason: String) {
    Text(reason, style = MaterialTheme.typography.labelMedium, color = Lp.muted)
}

/** The row that unfolds a finished group's earlier steps. */
@Composable
private fun GroupStepsEntry(g: GroupView, shown: List<StepView>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The count is the group's size less the rows shown: a folded group of 5 offers its 3
        // earlier steps.
        Text(
            "Show the " + plural(g.steps.size - shown.size, "earlier step"),
            Modifier.weight(1f), color = Lp.cyan, style = MaterialTheme.typography.bodySmall
        )
        Icon(LpIcons.chevronDown, null, tint = Lp.faint, modifier = Modifier.size(18.dp))
    }
}
