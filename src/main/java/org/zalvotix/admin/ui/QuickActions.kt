/*
 * Builds the Compose screens for a server's restart, update and shutdown actions, and for the
 * restart that follows. QuickActionsCard and QuickActionsRow read the Controller's status, busy
 * verb and update hints to style their buttons, and each button calls one of the Controller's ask
 * methods. QuickDialogs then shows the confirmation for whatever `c.quickDialog` names, but only
 * when its serverId is this server's. RestartCard draws a RestartPanel by its phase, using
 * StepTimeline for the steps, and closes through `c.closeRestart`. RunningTasksCard lists the
 * in-flight tasks that `c.runningTasks` reports.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.JobStep
import org.zalvotix.admin.app.QuickKind
import org.zalvotix.admin.app.RestartPanel
import org.zalvotix.admin.app.RestartPhase
import org.zalvotix.admin.app.RestartReadiness
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/**
 * A foldable card with a header that shows the current state, and Restart and Update buttons whose
 * layout depends on screen width and font scale.
 */
@Composable
fun QuickActionsCard(c: Controller, s: Server, modifier: Modifier = Modifier) {
    // No status has been recorded for this server yet when the lookup gives null, so `needs` falls
    // back to false.
    val st = c.status[s.id]
    val needs = st?.restartNeeded ?: false
    // When updates are applied automatically, the Update button is left out of all three layouts
    // below, and Restart fills the row on its own.
    val auto = NeedsCount.automaticUpdates(c, s)
    // This compares the exact verb "Restarting", so only a restart turns the Restart button into
    // its busy state.
    val restarting = c.busyVerb(s) == "Restarting"
    // `moreInfo` holds the ⓘ panel's state. `open` is keyed on s.id, so the card starts folded
    // again whenever it is shown for another server.
    var moreInfo by remember { mutableStateOf(false) }
    var open by remember(s.id) { mutableStateOf(false) }
    LpCard(modifier) {
        // The info panel's open flag and its setter are passed in, so the flag stays in this
        // card's state and not in the panel.
        val more: @Composable () -> Unit = { cardTitleActions(s, c, moreInfo) { moreInfo = it } }
        // Tapping the header folds or unfolds the action buttons.
        Column(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    onClickLabel = if (open) "Fold Server actions" else "Open Server actions",
                    role = Role.Button,
                ) { open = !open },
        ) {
        // The subtitle shows the running action, else why a restart is needed, else the card's purpose.
        val verb = c.busyVerb(s)
        // A verb that starts with "Waiting" is shown unchanged, and any other verb gets an
        // ellipsis, so "Restarting" reads "Restarting…".
        val heading = when {
            verb != null -> if (verb.startsWith("Waiting"))
                verb else "$verb…"
            // restartWhy gives null when no reason was recorded, so the generic sentence stands in
            // for it.
            needs -> restartWhy(c, s) ?: "A restart is needed"
            else -> "Restart, update"
        }
        // The trailing slot puts the ⓘ button and the fold chevron at the end of the title.
        CardTitle(
            LpIcons.power,
            "Server actions",
            heading,
        ) {
            more()
            FoldChevron(open)
        }
        }
        // The gap under the header is added only while the buttons are shown, so a folded card
        // stays compact.
        if (open) VSpace(14)
        if (open) {
        // There are three layouts. On a narrow screen with a font scale above 1.15 (for example
        // 1.3) the buttons stack at full width. Narrower text on a narrow screen gives a row. A
        // wide screen gives a row whose Update label is "Update now".
        if (!c.wide && LocalDensity.current.fontScale > 1.15f) {
            // With large text on a narrow screen the buttons are stacked.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Restart is filled only while a restart is needed, so it stands out then and is
                // outlined otherwise.
                PillButton(
                    "Restart", LpIcons.power, { c.askRestart(s) },
                    Modifier.fillMaxWidth(), if (needs) PillStyle.FILLED else PillStyle.OUTLINED,
                    busy = restarting, busyLabel = "Restarting…",
                )
                if (!auto) PillButton(
                    "Update", LpIcons.update, { c.updateAll.ask(s) },
                    Modifier.fillMaxWidth(), PillStyle.OUTLINED,
                )
            }
        } else if (!c.wide) {
            // `weight(1f)` gives each shown button an equal share of the row's width.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                PillButton(
                    "Restart", LpIcons.power, { c.askRestart(s) },
                    Modifier.weight(1f), if (needs) PillStyle.FILLED else PillStyle.OUTLINED,
                    busy = restarting, busyLabel = "Restarting…",
                )
                if (!auto) PillButton(
                    "Update", LpIcons.update, { c.updateAll.ask(s) },
                    Modifier.weight(1f), PillStyle.OUTLINED,
                )
            }
        } else {
            // The wide layout matches the narrow row except for the longer Update label.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                PillButton(
                    "Restart", LpIcons.power, { c.askRestart(s) },
                    Modifier.weight(1f), if (needs) PillStyle.FILLED else PillStyle.OUTLINED,
                    busy = restarting, busyLabel = "Restarting…",
                )
                if (!auto) PillButton("Update now", LpIcons.update, { c.updateAll.ask(s) },
                    Modifier.weight(1f), PillStyle.OUTLINED)
            }
        }
        }
    }
}

/**
 * Row of quick actions for one server: Restart, Update (unless the server
 * applies updates automatically) and Shut down, each taking an equal share
 * of the width.
 */
@Composable
fun QuickActionsRow(c: Controller, s: Server, modifier: Modifier = Modifier) {
    // A missing status counts as no restart needed.
    val status = c.status[s.id]
    val need = status?.restartNeeded ?: false
    // "Restarting…" while the server's busy verb says so.
    val restarting = c.busyVerb(s) == "Restarting"
    val paired = s.paired
    // A new version is ready when the pairing says so or the health doc reports waiting updates.
    val updateWaiting = paired?.updateAvailable == true ||
        (c.health.doc(s)?.updatesWaiting ?: 0) > 0
    // The row holds two or three equal-width pills, with a minimum height of 48dp so each stays an
    // easy touch target.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Restart: shows "Restarting…" while a restart is under way.
        PillButton(
            text = "Restart",
            icon = LpIcons.power,
            onClick = { c.askRestart(s) },
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            style = PillStyle.FILLED,
            busy = restarting,
            busyLabel = "Restarting…",
        )
        // Update, unless the server applies updates automatically.
        if (!NeedsCount.automaticUpdates(c, s)) {
            // The Box takes the weight so the amber dot can sit over the pill's top-right corner.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                PillButton(
                    text = "Update",
                    // Green once there is something to apply; otherwise outlined.
                    icon = if (updateWaiting) LpIcons.update else LpIcons.check,
                    onClick = { c.updateAll.ask(s) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    style = if (updateWaiting) PillStyle.POSITIVE else PillStyle.OUTLINED,
                )
                // Amber dot in the corner while an update is waiting.
                if (updateWaiting) {
                    // Drawn after the pill, so the dot lies on top of it.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(end = 4.dp, top = 2.dp)
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(Lp.amber),
                    )
                }
            }
        }
        // Shut down: a red gradient pill.
        val shutdownShape = RoundedCornerShape(50)
        // The shutdown pill is built by hand so it can have a gradient. `clip` comes before
        // `background` so the gradient follows the rounded shape, and `clickable` comes before
        // `padding` so the padding area also takes taps.
        Row(
            modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                .clip(shutdownShape)
                .background(Brush.linearGradient(listOf(Color(0xFFE5534B), Color(0xFFB3261E))))
                .border(1.5.dp, Color(0xFFFF8A80), shutdownShape)
                .clickable(
                    role = Role.Button,
                    onClickLabel = "Shut down ${s.name}",
                ) { c.askShutdown(s) }
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the visible text and the click label
            // already name the action.
            Icon(
                imageVector = LpIcons.power,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
            Spacer(Modifier.width(6.dp))
            // No wrapping and one line, so the label never breaks inside the narrow third of the
            // row.
            Text(
                text = "Shut down",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/**
 * The highlighted card for a restart in progress. Its body is chosen by `panel.phase`: a list of
 * what would be interrupted while BUSY, otherwise the step timeline with extra prompts for the
 * failed, disk-password, unlock and online cases.
 */
@Composable
fun RestartCard(c: Controller, s: Server, panel: RestartPanel, modifier: Modifier = Modifier) {
    LpCard(modifier, highlight = true) {
        // The X closes the panel whatever state the flow is in.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                CardTitle(
                    LpIcons.power, "Restarting ${s.name}",
                    when (panel.phase) {
                        RestartPhase.FAILED -> "It didn't work"
                        RestartPhase.ONLINE -> "Online"
                        RestartPhase.BUSY -> "Something is running"
                        else -> "This takes a minute or two"
                    }
                )
            }
            // A 36dp circular hit area around the 16dp close icon.
            Box(
                Modifier.size(36.dp).clip(CircleShape).clickable { c.closeRestart() },
                contentAlignment = Alignment.Center
            ) {
                Icon(LpIcons.x, "Close", Modifier.size(16.dp), Lp.muted)
            }
        }
        VSpace(14)

        // When the box is in the middle of something, list what a restart would interrupt.
        if (panel.phase == RestartPhase.BUSY) {
            // The reasons, turned back into a sentence. A reason with a leading "!" is shown
            // on its own instead.
            val items = panel.busy
                .map { raw ->
                    val clean = raw.trim().trimEnd('.')
                    // An empty reason is passed through unchanged, because `clean[0]` would throw
                    // on an empty string.
                    if (clean.isEmpty()) clean
                    else clean[0].lowercase() + clean.substring(1)
                }
            // Joins the reasons in plain English. ["a"] gives "a", and ["a", "b", "c"] gives "a, b
            // and c".
            val conjoined = when (items.size) {
                0 -> ""
                1 -> items[0]
                else -> items.dropLast(1).joinToString(", ") + " and " + items.last()
            }
            // Only the first reason starting with "!" is used. It replaces the whole sentence and
            // is shown without the "!" and with a period added, so "!Update in progress" reads
            // "Update in progress.".
            val warning = panel.busy.firstOrNull { it.startsWith("!") }

            NoteLine(
                warning?.drop(1)?.let { "$it." }
                    ?: "Restarting now would interrupt $conjoined."
            )
            VSpace(12)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Wait just closes the panel, and nothing is restarted.
                PillButton("Wait", LpIcons.clock, { c.closeRestart() }, style = PillStyle.FILLED)
                PillButton("Restart anyway", LpIcons.power, { c.restartAnyway(s) }, style = PillStyle.DANGER)
            }
        } else {
            // Every phase except BUSY shows the timeline; the blocks below add prompts for
            // specific phases.
            StepTimeline(c, panel)

            if (panel.phase == RestartPhase.FAILED) {
                VSpace(12)
                NoteLine(panel.message, Lp.red, LpIcons.warn)
                VSpace(12)
                // Offered only when the server has unlock settings and its reach state is
                // WAITING_UNLOCK. The panel is closed before unlocking starts.
                if (s.unlock != null && c.reach[s.id] == Reach.WAITING_UNLOCK) {
                    PillButton("Unlock ${s.name}", LpIcons.unlock, {
                        c.closeRestart(); c.unlockNow(s)
                    }, Modifier.fillMaxWidth(), PillStyle.FILLED)
                    VSpace(8)
                }
                PillButton("Close", LpIcons.x, { c.closeRestart() }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            }

            // Without a saved disk password the box can't unlock by itself after a restart,
            // so the restart stops here until it is saved or skipped.
            if (panel.needsDiskPassword && panel.phase == RestartPhase.CHECKING) {
                VSpace(12)
                NoteLine(
                    "Save the disk password for ${s.name} first, so it can unlock by itself " +
                        "after the restart. Nothing has been restarted.",
                    Lp.amber, LpIcons.key
                )
                VSpace(8)
                // Opens the flow for saving the disk password. "Restart without it" goes ahead
                // without the vault.
                PillButton("Save it", LpIcons.key, { c.diskUnlock.openSave(s) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
                VSpace(8)
                PillButton("Restart without it", LpIcons.power, { c.restartWithoutVault(s) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            }

            // What we know about the disk password right now.
            if (panel.phase == RestartPhase.WAITING_VAULT) {
                VSpace(12)
                // While the flow is waiting on the vault, the user can go on without it.
                PillButton("Restart without it", LpIcons.power, { c.restartWithoutVault(s) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            } else if (panel.phase == RestartPhase.WAITING_UNLOCK && panel.vaultLocked) {
                // The vault is still locked, so point to the Unlock card below.
                VSpace(12)
                Text("Or type its disk password in the Unlock card below.",
                    style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            } else if (panel.phase == RestartPhase.WAITING_UNLOCK && !c.canOneTapUnlock(s)) {
                VSpace(10)
                Text("Type its disk password in the Unlock card below.",
                    style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            }

            if (panel.phase == RestartPhase.ONLINE) {
                VSpace(12)
                // Done appears only once the server is back online, and closes the panel.
                PillButton("Done", LpIcons.check, { c.closeRestart() }, Modifier.fillMaxWidth(), PillStyle.TONAL)
            }
        }
    }
}

// The step timeline shown for a restart: each step's state icon, its label and how long
// it has taken, with the elapsed time kept updated while the restart is working.
@Composable
fun StepTimeline(c: Controller, panel: RestartPanel) {
    // `now` is seeded once from the Controller's clock and then refreshed by the effect below. It
    // is passed to each step to compute elapsed times.
    var now by remember { mutableStateOf(c.p.now()) }
    // Keyed on the phase, so every phase change cancels the running loop and starts a new one.
    LaunchedEffect(panel.phase) {
        // Tick the live clock while a restart runs, then settle on the final time.
        while (panel.working) {
            now = c.p.now()
            // A one-second tick, so durations update at the resolution shown.
            delay(1_000)
        }
        // One more read after the loop ends, so a finished step shows its final duration and not
        // the last tick.
        now = c.p.now()
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // One row per step: a 22dp icon slot, a label that takes the spare width, and an optional
        // duration.
        panel.steps.forEach { step ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                    // The icon slot is a fixed size, so labels stay aligned whichever of the four
                    // states a step is in.
                    when (step.state) {
                        JobStep.DONE -> Icon(LpIcons.checkCircle, null, Modifier.size(20.dp), tint = Lp.green)
                        JobStep.FAILED -> Icon(LpIcons.warn, null, Modifier.size(20.dp), tint = Lp.red)
                        // Under reduced motion, a static cyan dot replaces the spinner.
                        JobStep.ACTIVE ->
                            if (reducedMotion()) Box(Modifier.size(10.dp).clip(CircleShape).background(Lp.cyan))
                            else CircularProgressIndicator(Modifier.size(18.dp), color = Lp.cyan, strokeWidth = 2.dp)
                        JobStep.PENDING -> Box(Modifier.size(10.dp).clip(CircleShape).background(Look.palette.wash.copy(alpha = 0.2f)))
                    }
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    step.label,
                    modifier = Modifier.weight(1f),
                    color = when (step.state) { JobStep.PENDING -> Lp.faint; JobStep.FAILED -> Lp.red; else -> Lp.ink },
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                )
                // When `took` gives null, no duration text or spacer is added.
                step.took(now)?.let { t ->
                    Spacer(Modifier.width(8.dp))
                    Text(t, color = Lp.muted, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Vertical list of step names. Steps before [at] (or every step when [allDone]) show a check,
 * the step at [at] shows a spinner (a dot under reduced motion), later steps a faint dot.
 */
@Composable
internal fun StepList(names: List<String>, at: Int, allDone: Boolean) {
    // For example, with at = 2 and allDone false, rows 0 and 1 are checked, row 2 spins and row 3
    // onwards is faint. An `at` at or past the list's end checks every row, and a negative `at`
    // leaves every row faint.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        names.forEachIndexed { i, name ->
            val done = i < at || allDone
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                    when {
                        done -> Icon(LpIcons.checkCircle, null, Modifier.size(20.dp), tint = Lp.green)
                        i == at -> if (reducedMotion()) {
                            Box(Modifier.size(10.dp).clip(CircleShape).background(Lp.cyan))
                        } else {
                            CircularProgressIndicator(Modifier.size(18.dp), color = Lp.cyan, strokeWidth = 2.dp)
                        }
                        else -> Box(Modifier.size(10.dp).clip(CircleShape).background(Look.palette.wash.copy(alpha = 0.2f)))
                    }
                }
                Spacer(Modifier.width(12.dp))
                // The current step keeps full ink like the finished ones, and only upcoming steps
                // are faint.
                Text(
                    name,
                    color = if (done || i == at) Lp.ink else Lp.faint,
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
                )
            }
        }
    }
}

/** The confirmation dialog for the quick action pending on this server, one per kind of action. */
@Composable
fun QuickDialogs(c: Controller, s: Server) {
    // Nothing is shown when no dialog is pending or the pending one belongs to another server.
    val kind = c.quickDialog
    if (kind == null || kind.serverId != s.id) return

    when (kind.kind) {
        QuickKind.RESTART -> {
            // Readiness picks between the two restart dialogs: a plain confirmation, or a "fix
            // first" dialog when the server can't be unlocked afterwards.
            val ready = c.restartReadiness(s)
            val why = restartWhy(c, s)
            if (ready.ready) {
                LpDialog(
                    title = "Restart ${s.name}?",
                    onDismiss = { c.cancelQuick() },
                    confirm = {
                        PillButton(
                            "Restart", LpIcons.power,
                            style = PillStyle.PRIMARY, onClick = { c.confirmRestart(s) }
                        )
                    },
                    icon = LpIcons.power,
                ) {
                    // The reason line appears only when restartWhy has one, which needs both a
                    // flagged restart and a recorded reason.
                    if (why != null) Fact(why, LpIcons.refresh, tone = Lp.amber)
                    Fact("Offline for a minute or two", LpIcons.clock)
                    Fact("Checks first that no backup or update is running", LpIcons.check)
                    // Shown only when readiness reports the server as encrypted.
                    if (ready.encrypted) Fact(
                        "Unlocked with the disk password in LibreVault",
                        LpIcons.lock, tone = Lp.green
                    )
                }
            } else {
                // In this dialog the confirm button leads to a fix and not a restart, and
                // restarting stays possible through the danger button in the body.
                LpDialog(
                    title = "Restart ${s.name}?",
                    onDismiss = { c.cancelQuick() },
                    confirm = {
                        PillButton(
                            "Fix first", LpIcons.key,
                            style = PillStyle.PRIMARY,
                            onClick = { c.cancelQuick(); fixBeforeRestart(c, s, ready) }
                        )
                    },
                ) {
                    // The next facts explain why, from readiness flags, and several of them can
                    // appear together.
                    Fact("Can't unlock it yet", LpIcons.warn, tone = Lp.red)
                    if (ready.keyMissing) Fact(
                        "This phone has no unlock key for ${s.name}, so it can't open the disk after the restart",
                        LpIcons.key,
                    )
                    // A locked LibreVault takes priority, so a missing password is mentioned only
                    // when the vault is usable.
                    if (ready.secretsLocked) Fact(
                        "LibreVault is not ready, so the saved disk password can't be used",
                        LpIcons.lock,
                    ) else if (ready.passwordMissing) Fact(
                        "The disk password isn't kept in LibreVault", LpIcons.key,
                    )
                    Fact(
                        "If you restart now, ${s.name} will stay off until you unlock it from another way in",
                        LpIcons.power,
                    )
                    if (why != null) Fact(why, LpIcons.refresh, tone = Lp.amber)
                    // Restart anyway calls restartAnyway directly from the dialog body.
                    PillButton(
                        "Restart anyway", LpIcons.power,
                        style = PillStyle.DANGER,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { c.restartAnyway(s) }
                    )
                }
            }
        }
        // Each OVH confirmation cancels the pending dialog first, then starts the OVH action.
        QuickKind.OVH_RESTART -> LpDialog(
            title = "Restart ${s.name} through OVH?",
            onDismiss = { c.cancelQuick() },
            confirm = {
                LpTextButton(
                    onClick = { c.cancelQuick(); c.ovh.restart(s) },
                    icon = LpIcons.power, tint = Lp.red,
                ) { Text("Restart through OVH") }
            },
            icon = LpIcons.power,
        ) {
            Fact(
                "This is like pressing the reset button", LpIcons.power, tone = Lp.amber,
            )
            Fact(
                "It does not check whether a backup or an update is running",
                LpIcons.warn, tone = Lp.amber,
            )
            Fact("Use it when SSH doesn't answer", LpIcons.terminal)
            Fact(
                "When the server does answer, Restart in Quick actions is the careful way",
                LpIcons.check,
            )
            // The unlock reminder shows only for servers with unlock settings.
            if (s.unlock != null) Fact(
                "It will need its unlock password", LpIcons.lock, tone = Lp.amber,
            )
        }
        // Rescue mode: the facts describe the temporary system and the emailed password.
        QuickKind.OVH_RESCUE_ON -> LpDialog(
            title = "Start ${s.name} in rescue mode?",
            onDismiss = { c.cancelQuick() },
            confirm = {
                LpTextButton(
                    onClick = { c.cancelQuick(); c.ovh.rescueOn(s) },
                    icon = LpIcons.power, tint = Lp.red,
                ) { Text("Start in rescue mode") }
            },
            icon = LpIcons.power,
        ) {
            Fact(
                "${s.name} restarts into a temporary system, so everything on it stops until rescue mode is switched off",
                LpIcons.power, tone = Lp.amber,
            )
            Fact("OVH emails you a one-time root password", LpIcons.key)
            Fact(
                "If the restart does not happen, rescue mode is switched off again and you are told",
                LpIcons.check,
            )
        }
        // Switching rescue mode off gives the same unlock reminder as the OVH restart.
        QuickKind.OVH_RESCUE_OFF -> LpDialog(
            title = "Switch rescue mode off for ${s.name}?",
            onDismiss = { c.cancelQuick() },
            confirm = {
                LpTextButton(
                    onClick = { c.cancelQuick(); c.ovh.rescueOff(s) },
                    icon = LpIcons.power, tint = Lp.red,
                ) { Text("Switch rescue mode off") }
            },
            icon = LpIcons.power,
        ) {
            Fact(
                "${s.name} restarts into its own system", LpIcons.power, tone = Lp.amber,
            )
            if (s.unlock != null) Fact(
                "It will need its unlock password", LpIcons.lock, tone = Lp.amber,
            )
        }
        QuickKind.OVH_OFF -> {
            // The typed text is remembered by position inside this branch, so it starts empty each
            // time the dialog opens again.
            var typed by remember { mutableStateOf("") }
            // The match ignores surrounding spaces and letter case, so " WEB1 " matches a server
            // named "web1". Until it matches, the Turn off button stays disabled.
            val matched = typed.trim().equals(s.name, ignoreCase = true)
            LpDialog(
                title = "Turn off ${s.name}?",
                onDismiss = { c.cancelQuick() },
                confirm = {
                    LpTextButton(
                        onClick = { c.cancelQuick(); c.ovh.powerOff(s) },
                        icon = LpIcons.power, tint = Lp.red, enabled = matched,
                    ) { Text("Turn off") }
                },
                icon = LpIcons.power,
            ) {
                Fact(
                    "Everything on it stops until you turn it on again",
                    LpIcons.power, tone = Lp.amber,
                )
                Fact("You can do that here, from this page", LpIcons.check)
                LpField(
                    "Type \"${s.name}\" to confirm", typed,
                    { typed = it }
                )
            }
        }
        // Shutdown uses the same typed-name gate. Its confirm calls confirmShutdown and does not
        // call cancelQuick here.
        QuickKind.SHUTDOWN -> {
            var typed by remember { mutableStateOf("") }
            val matched = typed.trim().equals(s.name, ignoreCase = true)
            LpDialog(
                title = "Shut down ${s.name}?",
                onDismiss = { c.cancelQuick() },
                confirm = {
                    LpTextButton(
                        onClick = { c.confirmShutdown(s) },
                        icon = LpIcons.power, tint = Lp.red, enabled = matched,
                    ) { Text("Shut down") }
                },
                icon = LpIcons.power,
            ) {
                // The facts depend on whether OVH can act on this server, and so whether it can be
                // powered on again from here.
                if (c.ovh.canAct(s)) {
                    Fact(
                        "You can turn it on again from this page, through OVH",
                        LpIcons.power, tone = Lp.amber,
                    )
                    Fact(
                        "If you only want it to come back, use Restart instead",
                        LpIcons.refresh,
                    )
                } else {
                    // The hosting company's name is used when known, and otherwise a generic "your
                    // provider's panel".
                    val company = c.hostingOf(s).company?.name
                    val panel = if (company != null) "$company's panel"
                    else "your provider's panel"
                    Fact(
                        "It stays off until started again from $panel or by power on",
                        LpIcons.warn, tone = Lp.red,
                    )
                    Fact("Nothing in ZalvoTix can start it again", LpIcons.power)
                    Fact(
                        "If you only want it to come back, use Restart instead", LpIcons.refresh
                    )
                }
                LpField(
                    "Type \"${s.name}\" to confirm", typed,
                    { typed = it }
                )
            }
        }
    }
}

/** Why a server needs restarting, or null when it doesn't. */
fun restartWhy(c: Controller, s: Server): String? {
    // There are three ways to get null: no status, no restart needed, or a restart needed with no
    // reason recorded. The `?: return null` inside the template handles the last case. A reason
    // "kernel updated" gives "Restart needed · kernel updated".
    val st = c.status[s.id] ?: return null
    if (!st.restartNeeded) return null
    return "Restart needed · ${st.restartReason ?: return null}"
}

/** Jump to whatever must be fixed before the host can restart (a key
 *  unlock when the key is missing, otherwise Setup). */
private fun fixBeforeRestart(c: Controller, s: Server, r: RestartReadiness) {
    // A missing key goes to the key fix. Any other blocker, such as a locked vault or a missing
    // password, opens the Setup section.
    if (r.keyMissing) NeedsYou.fixUnlockKey(c, s) else c.openSection(s, ServerSection.SETUP)
}

/** Lists the in-flight tasks of one server, or of every server when s is null. */
@Composable
fun RunningTasksCard(c: Controller, s: Server?) {
    // Each task is paired with its server, and servers are taken in `c.servers` order when s is
    // null.
    val runs = (if (s != null) listOf(s) else c.servers.toList()).flatMap { sv ->
        c.runningTasks(sv).map { sv to it }
    }
    // With no running tasks, the whole card is left out.
    if (runs.isEmpty()) return

    LpCard {
        // The subtitle gives the count: "1 task" for one, "N tasks" otherwise.
        CardTitle(LpIcons.clock, "Running tasks",
            if (runs.size == 1) "1 task" else "${runs.size} tasks")
        // The flag passed to EntryBox is true only for the first entry.
        runs.forEachIndexed { i, (server, run) ->
            EntryBox(i == 0) {
                runningTaskEntry(server, run)
            }
        }
    }
}

/** The fold mark at the end of a foldable card's title: up while [open], down while folded. */
@Composable
private fun FoldChevron(open: Boolean) =
    androidx.compose.material3.Icon(
        if (open) LpIcons.chevronUp else LpIcons.chevronDown,
        contentDescription = null,
        tint = Lp.muted,
    )

/**
 * The ⓘ in the Server actions title: while [open], a panel under it says what Restart does, in the
 * restart dialog's words; [set] opens and closes it.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
private fun cardTitleActions(s: Server, c: Controller, open: Boolean, set: (Boolean) -> Unit) {
    // The Box anchors the dropdown to the ⓘ button.
    Box {
        // The button toggles the panel, and dismissing the menu always closes it.
        TouchIconButton({ set(!open) }) {
            Icon(LpIcons.infoCircle, "More about Server actions", Modifier.size(18.dp), tint = Lp.muted)
        }
        LpDropdownMenu(open, { set(false) }) {
            // Width is capped at 340dp so the two facts wrap inside the menu on wide screens.
            Column(
                Modifier.widthIn(max = 340.dp).padding(horizontal = 12.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Fact("Offline for a minute or two", LpIcons.clock)
                Fact("Checks first that no backup or update is running", LpIcons.check)
            }
        }
    }
}

/** One in-flight task: a spinner, what runs ([Controller.RunningTask.title]) and where it is at. */
@Composable
private fun runningTaskEntry(@Suppress("UNUSED_PARAMETER") server: Server, run: Controller.RunningTask) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // An indeterminate spinner, since tasks report a step name and not a fraction.
        CircularProgressIndicator(Modifier.size(16.dp), color = Lp.cyan, strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // The title above, in strong ink, and the current step below, muted.
            Text(run.title, color = Lp.strong, style = MaterialTheme.typography.bodyMedium)
            Text(run.step, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
