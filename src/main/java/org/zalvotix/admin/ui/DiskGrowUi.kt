/*
 * Draws the page that lets an admin put a server's unused disk space to work, with all state held
 * in the controller's diskGrow hub as maps keyed by server id: runs, statuses, phases and notes.
 * DiskGrowScreen finds the server, asks the hub for a fresh status when the page opens, and hosts
 * DiskGrowBody. DiskGrowBody shows a run whenever one exists in hub.runs. Otherwise it falls back
 * to the phase or to ReadyBody, which branches on the status state. A run stays on screen until a
 * button or leaving the page removes it from hub.runs, so removal is what returns the page to the
 * status view.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DiskGrowCli
import org.zalvotix.admin.app.DiskGrowStatus
import org.zalvotix.admin.app.GrowPhase
import org.zalvotix.admin.app.GrowRun
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.Server

/**
 * "Use the new disk space" page for one server.
 */
@Composable
fun DiskGrowScreen(c: Controller, serverId: String) {
    val server = c.servers.firstOrNull { it.id == serverId }
    // An unknown id switches the controller to Home and stops composing here, so nothing below
    // ever sees a null server.
    if (server == null) { c.screen = Screen.Home; return }
    val hub = c.diskGrow

    // Look at the disk when the page opens, unless a run is already going and a
    // status is known.
    LaunchedEffect(serverId) {
        // Keyed on serverId, so this runs once per server shown and not on each recomposition.
        // With no status it always refreshes; with a known status it refreshes only when no run is
        // growing.
        if (hub.statuses[serverId] == null || !hub.growing(serverId)) hub.refresh(server)
    }

    Column(Modifier.fillMaxSize()) {
        Page {
            Header("Use the new disk space", server.name, {
                // Leaving drops a run that is no longer growing.
                if (!hub.growing(serverId)) hub.runs.remove(serverId)
                c.goBack()
            }, LpIcons.drive)
            // weight(1f) gives the scrolling column whatever height the header leaves, so long
            // content scrolls beneath a fixed header.
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
                horizontalAlignment = Alignment.Start,
            ) {
                DiskGrowBody(c, server)
            }
        }
    }
}

/** The screen body: whatever there is to say, plus the button that does something. */
@Composable
fun ColumnScope.DiskGrowBody(c: Controller, s: Server) {
    val hub = c.diskGrow
    val run = hub.runs[s.id]
    val st = hub.statuses[s.id]
    val phase = hub.phases[s.id]

    // A run wins over any status, even a finished one, until something removes it from hub.runs.
    if (run != null) { GrowRunBody(c, s, run); return }

    when {
        // No status, and the server runs a ZalvoTix too old for this.
        st == null && phase == GrowPhase.OLD -> {
            PageState(
                LpIcons.update,
                "Update ZalvoTix on this server to use this",
                "This version of ZalvoTix can't use new disk space yet. Updating keeps all your apps and data as they are.",
                Lp.amber,
            )
            PillButton("Update ZalvoTix", LpIcons.update, { c.updateAll.showFor(s) }, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
        }
        st == null && phase == GrowPhase.FAILED -> {
            NoteLine("${s.name} didn't answer. Check that it is on, then try again.", Lp.amber, LpIcons.warn)
            PillButton("Try again", LpIcons.refresh, { hub.refresh(s) }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
        // Any other phase, null included, with no status yet is treated as a lookup in progress;
        // only the else branch has a non-null status for ReadyBody.
        st == null -> PageState(null, "Looking at the disk…", "Nothing is changed.", Lp.cyan)
        else -> ReadyBody(c, s, st)
    }
}

@Composable
private fun ColumnScope.ReadyBody(c: Controller, s: Server, st: DiskGrowStatus) {
    val hub = c.diskGrow
    val id = s.id
    // The typed password is remembered per server id, so opening another server starts with an
    // empty field.
    val typed = remember(id) { mutableStateOf("") }

    val who = WhoSpec(
        st.stepMode,
        { hub.setMode(s, it) },
        true,
    )
    val info = "The chip says who looks after this: Automatic keeps it right by itself, Check only just tells you when something is off, and I'll do it myself leaves it entirely to you. " +
        "Using new disk space is always checked first: a recent backup has to exist, and each step only ever adds room."

    when (st.state) {
        "grow" -> {
            StatusCard(
                Tone.FINISH, "${DiskGrowCli.size(st.unusedBytes)} of new disk space",
                "${st.mount} can use it now · no restart",
                infoTitle = "New disk space", info = info, who = who,
            )
            LpCard { CardTitle(LpIcons.drive, "What happens",
                "${st.steps.size} steps, one after the other") { }
                // Only the label of each step pair is shown; the first element is ignored.
                st.steps.forEachIndexed { i, (_, label) ->
                    SRow(LpIcons.arrowRight, label, null, i == 0, Lp.cyan)
                }
            }
            LpCard { CardTitle(LpIcons.shield, "Backup first",
                if (st.backupRecent) "The newest backup is ${if (st.backupAgeDays <= 0) "from today" else "${st.backupAgeDays} day${if (st.backupAgeDays == 1) "" else "s"} old"}"
                else "No recent backup")
                if (!st.backupRecent) {
                    Spacer(Modifier.height(Dim.headerGap))
                    // The server's blocker text is used when it has one, else a default prompt to
                    // back up.
                    NoteLine(st.blocker.ifBlank { "Back up first, then use the new space." }, Lp.amber, LpIcons.warn)
                }
            }
            // Ask for the disk password only when one is needed and LibreVault
            // doesn't hold it.
            if (st.needsPassword && !hub.saved(s)) {
                LpCard { CardTitle(LpIcons.key, "Disk password") { }
                    Spacer(Modifier.height(Dim.headerGap))
                    LpField("Disk password", typed.value, { t -> typed.value = t }, secret = true)
                }
            } else if (st.needsPassword) {
                NoteLine("The disk password kept in LibreVault is used.", Lp.green, LpIcons.check)
            }
            val note = hub.notes[s.id]
            if (note != null) NoteLine(note, Lp.amber, LpIcons.warn)

            // blocked returns null when a start is allowed and a reason string otherwise; the
            // button is enabled only on null.
            val why = hub.blocked(s, typed.value)
            PillButton("Use the new disk space", LpIcons.drive, {
                // The field is cleared before start is called, so the password leaves page state
                // whatever the run's outcome.
                val pw = typed.value; typed.value = ""
                hub.start(s, pw)
            }, Modifier.fillMaxWidth(), PillStyle.POSITIVE, why == null)
            // The "Working…" reason is not repeated under the button; any other reason is shown in
            // muted text.
            if (why != null && why != "Working…") Text(why, color = Lp.muted, fontSize = 13.sp)
        }

        "refused" -> {
            StatusCard(
                Tone.WARN, "New disk space can't be used yet",
                st.mount.ifBlank { null }, infoTitle = "New disk space", info = info,
                who = who,
            )
            // The server's own reason, when it gives one.
            NoteLine(st.why.ifBlank { "The server wouldn't touch the disk." }, Lp.amber, LpIcons.warn)
            PillButton("Check again", LpIcons.refresh, { hub.refresh(s) }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }

        else -> {
            // A last run counts only if it grew the disk; otherwise the card says there is no
            // unused space.
            val last = st.last?.takeIf { it.grown }
            StatusCard(
                Tone.GOOD,
                if (last != null) "Disk grown" else "No unused disk space",
                if (last != null) "${last.words}${if (last.at > 0) " · ${DiskGrowCli.day(last.at)}" else ""}"
                else "Everything the host gave this server is in use.",
                infoTitle = "New disk space", info = info,
                who = who,
            )
            PillButton("Check again", LpIcons.refresh, { hub.refresh(s) }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
    }
}

/** The steps of a run and, once it has finished, its outcome. */
@Composable
private fun ColumnScope.GrowRunBody(c: Controller, s: Server, run: GrowRun) {
    val hub = c.diskGrow

    LpCard {
        CardTitle(LpIcons.drive,
            if (run.finished) (if (run.failure == null) "Done" else "Stopped") else "Using the new disk space…",
            if (run.finished) null else "You can leave this page")
        run.steps.forEachIndexed { i, step -> EntryBox(i == 0) { GrowStepContent(step, i) } }
    }

    if (run.finished) {
        val ok = run.failure == null
        val tone = if (ok) Lp.green else Lp.amber
        Column(Modifier.fillMaxWidth().iconBoxFill(tone, RoundedCornerShape(22.dp)).padding(16.dp)) {
            // On success the result's words are used only when its state is "grown", else "Nothing
            // more to use"; the Elvis applies inside the success branch.
            val words = if (ok) run.result?.takeIf { it.state == "grown" }?.words
                ?: "Nothing more to use" else "The new disk space isn't in use yet"
            Text(words, Modifier.semantics { heading() }, color = Lp.strong, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            Text(if (ok) "Ready to use. Nothing was restarted and the apps kept running."
            else run.failure ?: "", color = chipInk(tone, Look.palette), fontSize = 13.sp)
        }
        // Dropping the run before going back means the next visit shows status rather than this
        // finished run.
        val goBack: () -> Unit = { hub.runs.remove(s.id); c.goBack() }
        if (ok) {
            PillButton("Done", LpIcons.check, goBack, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
        } else {
            ButtonRow(listOf(
                Btn("Try again", LpIcons.refresh, PillStyle.PRIMARY) { hub.runs.remove(s.id); hub.refresh(s) },
                Btn("Done", LpIcons.check, PillStyle.POSITIVE) { goBack() },
            ))
        }
    }
}

/** One step of a grow run: its mark (number while waiting, a spinner while working) and its label. */
@Composable
private fun GrowStepContent(step: org.zalvotix.admin.app.GrowStep, i: Int) {
    androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
        // DONE marks green, FAILED amber, and every other state grey.
        StepMark(
            tone = when (step.state) {
                org.zalvotix.admin.app.GrowStepState.DONE -> org.zalvotix.admin.app.MoveTone.GREEN
                org.zalvotix.admin.app.GrowStepState.FAILED -> org.zalvotix.admin.app.MoveTone.AMBER
                else -> org.zalvotix.admin.app.MoveTone.GREY
            },
            number = if (step.state == org.zalvotix.admin.app.GrowStepState.WAIT) i + 1 else null,
            running = step.state == org.zalvotix.admin.app.GrowStepState.WORKING,
        )
        Spacer(Modifier.width(12.dp))
        // Waiting steps get muted text, all other states strong text.
        Text(step.label, color = if (step.state == org.zalvotix.admin.app.GrowStepState.WAIT) Lp.muted else Lp.strong,
            fontSize = 14.sp)
    }
}
