/*
 * Draws the per-server access-recovery flow, driven entirely by the recovery object on the
 * Controller. RecoverAccessRow offers the entry point and calls open. RecoverCard then reads the
 * run stored under the server's id. In the CONFIRM phase the card writes the user's ticks into
 * run.choices and asks for confirmation before calling begin. In every other phase it shows one
 * line per step plus a prompt for that phase. Each prompt first hands its input to the run (a
 * password, or panelDone) and only then calls resume, so resume sees the new input.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LineState
import org.zalvotix.admin.app.RLineState
import org.zalvotix.admin.app.RPhase
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server

// ════════════════════════════════════════════════════════════════════
// RECOVERY UI — the access-recovery flow
// ════════════════════════════════════════════════════════════════════
//
// What is put back is chosen here (RecoverCard), and the run plays out here
// (the steps, a prompt where input is needed, then the outcome).

/**
 * The recovery flow for one server: choose what is put back, confirm, then
 * follow the run through its steps to the outcome.
 */
@Composable
fun RecoverCard(c: Controller, s: Server) {
    // Nothing at all is drawn, not even the confirm sheet, unless runs holds an entry for this
    // server's id.
    val run = c.recovery.runs[s.id] ?: return
    // Keyed on s.id so that moving to another server drops a pending confirmation. While true, it
    // shows the ConfirmSheet at the end of this function.
    var sure by remember(s.id) { mutableStateOf(false) }
    val phase = run.phase
    // Only RUNNING counts as working. In the waiting phases the bar is hidden and no step spins,
    // so a run paused for input does not look busy. For example, a percent of 45 fills the bar to
    // 0.45.
    val working = phase == RPhase.RUNNING
    LpCard(Modifier, true) {
        CardTitle(LpIcons.wrench, "Recover this server", "Get back into ${s.name}", null) {}
        Column(modifier = Modifier.padding(top = Dim.headerGap), verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            if (phase == RPhase.CONFIRM) {
                // What the server comes back with.
                CompositionLocalProvider(LocalGapsOwned provides true) {
                    Text(
                        "WHAT TO PUT BACK",
                        color = Lp.muted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                    // Each toggle writes straight into run.choices; nothing is copied until the
                    // run starts.
                    CheckRow(run.choices.sshKey, "This device's SSH key for root", "So you can log in again") { run.choices.sshKey = it }
                    CheckRow(run.choices.unlockKey, "The disk-unlock key", "So you can unlock the disk after a restart") { run.choices.unlockKey = it }
                    CheckRow(run.choices.newRootPassword, "A new root password", "Kept in LibreVault, not shown unless you ask") { run.choices.newRootPassword = it }
                    CheckRow(run.choices.resetWebui, "A new WebUI sign-in", "For when the WebUI login is lost; made at the end") { run.choices.resetWebui = it }
                }
                // Pressing only raises the confirm sheet; nothing runs until its yes. The OR with
                // resetWebui enables the button when only the WebUI sign-in is ticked, whatever
                // any counts.
                PillButton("Recover this server", LpIcons.wrench, { sure = true },
                    modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED, enabled = run.choices.any || run.choices.resetWebui)
                // Leaves the flow without starting it.
                PillButton("Not now", LpIcons.arrowLeft, { c.recovery.close(s) },
                    modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
            } else {
                // While it runs, a bar shows the progress.
                if (working) LinearProgressIndicator(
                    progress = { run.percent / 100f },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                    color = Lp.cyan, trackColor = Lp.cyan.copy(alpha = 0.2f),
                )
                // One line per step, with its note underneath.
                run.lines.forEach { l ->
                    val st = when (l.state) {
                        // Only DONE and FAILED get a final mark; DOING, SKIPPED and any other
                        // state show as waiting.
                        RLineState.DONE -> LineState.OK
                        RLineState.FAILED -> LineState.BAD
                        else -> LineState.WAIT
                    }
                    // A DOING step uses its in-progress wording only while working. If the run is
                    // paused, for instance at NEEDS_DISK_PASSWORD, the same step falls back to its
                    // plain title.
                    val title = when (l.state) {
                        RLineState.DONE -> l.step.done
                        RLineState.DOING -> if (working) l.step.doing else l.step.title
                        else -> l.step.title
                    }
                    // A step's own note always wins. A blank note on a skipped step becomes
                    // "Skipped", and any other blank note leaves no line underneath.
                    val sub = l.note.ifBlank { if (l.state == RLineState.SKIPPED) "Skipped" else null }
                    // Spins only for the active step, and only while the phase is RUNNING.
                    LineBox(st, title, sub, spinning = l.state == RLineState.DOING && working)
                }

                // CONFIRM cannot reach this branch, and RUNNING falls to the empty else, so during
                // a run only the step lines and the bar are shown.
                when (phase) {
                    RPhase.NEEDS_VAULT -> {
                        NoteLine(run.message, Lp.amber, LpIcons.lock)
                        PillButton("Check LibreVault again", LpIcons.refresh, { c.recovery.resume(s) },
                            modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
                    }

                    RPhase.NEEDS_PANEL -> {
                        NoteLine(run.message, Lp.cyan, LpIcons.infoCircle)
                        // panelDone is recorded before resume so the resumed run treats the panel
                        // step as finished.
                        PillButton("Continue", LpIcons.arrowRight, { run.panelDone(); c.recovery.resume(s) },
                            modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
                    }

                    // The rescue password is handed over as a CharArray, and it is submitted
                    // before resume so the run has it when it continues.
                    RPhase.NEEDS_RESCUE_PASSWORD -> SecretAsk(run.message, "Rescue password", "Continue") { pw ->
                        run.submitRescuePassword(pw.toCharArray())
                        c.recovery.resume(s)
                    }

                    // When wrongPassword is set, the note turns into an amber warning, and the
                    // same field is shown again for another try.
                    RPhase.NEEDS_DISK_PASSWORD -> SecretAsk(run.message, "Disk password", "Continue",
                        error = run.wrongPassword) { pw ->
                        run.submitDiskPassword(pw)
                        // As with the rescue password, resume comes only after the submit.
                        c.recovery.resume(s)
                    }

                    RPhase.FAILED -> {
                        NoteLine(run.message, Lp.red, LpIcons.warn)
                        // listOfNotNull drops the switch-off button when rescue mode is not
                        // thought to be on, leaving just Try again and Close.
                        ButtonRow(listOfNotNull(
                            Btn("Try again", LpIcons.refresh, PillStyle.FILLED) { c.recovery.retry(s) },
                            if (run.rescueMayBeOn) Btn("Switch rescue mode off", LpIcons.power, PillStyle.OUTLINED) { c.recovery.switchBack(s) } else null,
                            Btn("Close", LpIcons.x, PillStyle.OUTLINED) { c.recovery.close(s) },
                        ))
                    }

                    RPhase.DONE -> {
                        // Each summary entry gets its own ticked line under the success note.
                        NoteLine(run.message, Lp.green, LpIcons.check)
                        run.summary.forEach { TickLine(it) }
                        // Close the run and check the server again.
                        PillButton("Done", LpIcons.check, { c.recovery.close(s); c.tryAgain(s) },
                            modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
                    }

                    RPhase.BACK -> {
                        NoteLine(run.message, Lp.cyan, LpIcons.infoCircle)
                        PillButton("Close", LpIcons.x, { c.recovery.close(s) },
                            modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
                    }

                    else -> {}
                }

                // While rescue mode may be on and the run waits, offer to switch it off.
                if (run.rescueMayBeOn && phase in listOf(RPhase.NEEDS_VAULT, RPhase.NEEDS_PANEL,
                        RPhase.NEEDS_RESCUE_PASSWORD, RPhase.NEEDS_DISK_PASSWORD)) {
                    // Only the four waiting phases show this button. FAILED already carries the
                    // same action in its button row, so the button never appears twice.
                    PillButton("Stop and switch rescue mode off", LpIcons.power,
                        { c.recovery.switchBack(s) },
                        modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
                }
            }
        }
    }

    // Drawn outside the card. Yes clears the flag and then begins the run; No only clears the
    // flag.
    if (sure) ConfirmSheet(
        "Restart ${s.name} into rescue mode?",
        "${s.name} restarts into your hosting company's rescue system and is offline for a few minutes. " +
        "Then its disk is opened, what you ticked is put back, and it restarts from its own disk. Nothing is deleted.",
        "Recover this server", "Not now",
        onYes = { sure = false; c.recovery.begin(s) },
        onNo = { sure = false },
        icon = LpIcons.wrench,
    )
}

/**
 * Asks for a secret once; the field is cleared when it is sent.
 */
@Composable
internal fun SecretAsk(message: String, label: String, button: String, error: Boolean = false,
                      send: (String) -> Unit) {
    // Holds the typed secret only until it is sent.
    var text by remember { mutableStateOf("") }
    // An error swaps the key icon and cyan note for a warning in amber.
    NoteLine(message, if (error) Lp.amber else Lp.cyan,
        if (error) LpIcons.warn else LpIcons.key)
    LpField(label = label, value = text, onChange = { text = it }, secret = true)
    // The click copies the text, empties the field and only then sends the copy, so the field is
    // already blank when send runs. The button stays disabled while the field is blank or holds
    // only spaces.
    PillButton(button, LpIcons.arrowRight,
        onClick = { val t = text; text = ""; send(t) },
        modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED, enabled = text.isNotBlank())
}

/**
 * The recovery entry on the server page, shown only where recovery is possible.
 */
@Composable
fun RecoverAccessRow(c: Controller, s: Server) {
    // Where the recovery object reports recovery as not possible, the whole row is left out.
    if (!c.recovery.possible(s)) return
    PageCard(LpIcons.wrench, "Recover access", null,
        dev = "For when the WebUI login, the root password or the key is lost. " +
            "${Brand.name} restarts the server into rescue mode, opens its disk, puts back what you choose and starts it again.") {
        // The button only calls open. The recovery card itself appears once runs holds an entry
        // for this server.
        PageRow(LpIcons.key, "Recover this server", "Lost a password or a key? A guided way back in", trailing = {
            PillButton("Recover access", LpIcons.wrench, { c.recovery.open(s) }, Modifier, PillStyle.PRIMARY, true, true)
        })
    }
}
