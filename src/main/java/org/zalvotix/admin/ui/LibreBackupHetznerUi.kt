/*
 * Renders the settings card for sending one server's backup copies to a Hetzner Storage Box, plus
 * a one-line status summary built from the same data. Both functions read per-server maps on
 * c.hzBackups keyed by s.id (states, busy, errors, notes, steps, testSteps) and walk the same
 * order of stages: busy, no state yet, not linked, no box chosen, not tested, then the list of
 * sources. The card starts a refresh whenever the server or c.secretsRev changes. Hub actions run
 * through the local go helper, whose returned text becomes the card's error line. Removing a copy
 * first opens a confirmation dialog held in local state.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

// Short status line for the server's Hetzner backup copies.
fun hzLine(c: Controller, s: Server): String {
    val hub = c.hzBackups
    val st = hub.states[s.id]
    // The branches are checked top to bottom, so an earlier stage hides every later one: a busy
    // message wins even when state or an error exists.
    return when {
        hub.busy[s.id] != null -> hub.busy[s.id]!!
        // With no state, a recorded error means the fetch failed rather than still running, so
        // "Not available yet" replaces "Checking…".
        st == null -> if (hub.errors[s.id] != null) "Not available yet" else "Checking…"
        !st.linked -> "Not linked"
        st.box == null -> "Choose the box"
        !hub.tested(s) -> "Test it first"
        else -> {
            // Only live ticked sources count. For example, with three sources where one is ticked,
            // one is ticked but removed and one is unticked, n is 1 and the line reads "Copying 1
            // source".
            val n = st.sources.count { it.ticked && it.movedTo == null && !it.removed }
            if (n == 0) "Ready: tick what to copy" else "Copying $n ${if (n == 1) "source" else "sources"}"
        }
    }
}

/**
 * The settings for sending backup copies to a Hetzner Storage Box.
 */
@Composable
fun LibreBackupHetznerCard(c: Controller, s: Server) {
    val hub = c.hzBackups
    c.secretsRev
    val scope = rememberCoroutineScope()
    // Both states are remembered per server id, so switching the card to another server clears the
    // error line and any pending removal.
    var error by remember(s.id) { mutableStateOf("") }
    var removing by remember(s.id) { mutableStateOf<String?>(null) }

    // The refresh runs again when either key changes, and Compose cancels the previous run when it
    // restarts.
    LaunchedEffect(s.id, c.secretsRev) { hub.refresh(s) }
    val st = hub.states[s.id]
    val busy = hub.busy[s.id]
    // Runs the job and shows what it returns as the error line (empty clears it).
    fun go(job: suspend () -> String?) { scope.launch { error = job() ?: "" } }

    Column(Modifier.fillMaxWidth()) {
        when {
            // "Checking…" appears only while nothing else explains the empty state: no state, no
            // busy message and no error.
            st == null && busy == null && hub.errors[s.id] == null -> LoadingLine("Checking…")
        }
        hub.errors[s.id]?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
        // A non-null blocker is shown only as information here, but it also disables every action
        // button through ready below.
        hub.blocker(s)?.let { NoteLine(it, Lp.muted, LpIcons.infoCircle) }
        if (error.isNotBlank()) { VSpace(6); NoteLine(error, Lp.amber, LpIcons.warn) }
        (hub.steps[s.id] ?: emptyList()).forEach {
            Text("• $it", color = Lp.muted, style = MaterialTheme.typography.bodySmall)
        }
        busy?.let { LoadingLine(it) }
        hub.notes[s.id]?.let { VSpace(6); NoteLine(it, Lp.green, LpIcons.checkCircle) }

        // Without state, the only possible control is the link button, shown when the app itself
        // isn't linked and the fetch failed. The early return keeps the code below from reading a
        // null st, while the dialog after the column still composes.
        if (st == null) {
            if (!hub.appLinked && hub.errors[s.id] != null) {
                PillButton("Link Hetzner", LpIcons.link,
                    { c.providers.open("hetzner-cloud") }, Modifier.fillMaxWidth(), PillStyle.FILLED)
            }
            return@Column
        }

        VSpace(8)
        // ready gates every enabled action. It is false while a job runs or while the hub reports
        // a blocker, so two jobs can't be started from this card at once.
        val ready = busy == null && hub.blocker(s) == null
        when {
            !st.linked -> {
                NoteLine("LibreBackup can send its copies to a Hetzner Storage Box. It needs your Hetzner link once.",
                    Lp.muted, LpIcons.infoCircle)
                VSpace(6)
                if (hub.appLinked) {
                    PillButton("Use your linked Hetzner", LpIcons.link,
                        { go { hub.link(s) } }, Modifier.fillMaxWidth(),
                        PillStyle.POSITIVE, enabled = ready)
                } else {
                    PillButton("Link Hetzner first", LpIcons.link,
                        { c.providers.open("hetzner-cloud") }, Modifier.fillMaxWidth(),
                        PillStyle.FILLED)
                }
            }
            // The same branch covers both an empty project and several boxes; only the note text
            // differs. Each box gets its own choose button.
            st.box == null -> {
                NoteLine(
                    if (st.boxes.isEmpty()) "Your Hetzner project has no Storage Box. " +
                        "Order one at Hetzner, switch on SSH support in its settings, " +
                        "then come back."
                    else "Your project has more than one box. Choose the one for backups.",
                    Lp.muted, LpIcons.infoCircle)
                st.boxes.forEachIndexed { i, b ->
                    EntryBox(i == 0) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                OneLine(b.name, MaterialTheme.typography.bodyLarge)
                            }
                            PillButton("Use this box", LpIcons.drive,
                                { go { hub.chooseBox(s, b.id) } },
                                style = PillStyle.POSITIVE, enabled = ready)
                        }
                    }
                }
            }
            else -> {
                // tested is read once per composition and drives the status text, the test
                // button's label and style, and whether ticking is allowed.
                val tested = hub.tested(s)
                EntryBox(true) {
                    Text("Box: ${st.box.name}", color = Lp.ink,
                        style = MaterialTheme.typography.bodyMedium)
                    Text(if (tested) "Tested: it works."
                         else "Not tested yet. Nothing is copied until the test has passed.",
                        color = if (tested) Lp.green else Lp.amber,
                        style = MaterialTheme.typography.bodySmall)
                }
                (hub.testSteps[s.id] ?: emptyList()).forEach { t ->
                    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Each test step shows a green check when it passed and a red warning when
                        // it failed.
                        Icon(if (t.ok) LpIcons.checkCircle else LpIcons.warn,
                            contentDescription = null, modifier = Modifier.size(16.dp),
                            tint = if (t.ok) Lp.green else Lp.red)
                        Spacer(Modifier.width(8.dp))
                        Text(t.text, color = Lp.ink, style = MaterialTheme.typography.bodySmall)
                    }
                }
                VSpace(8)
                PillButton(if (tested) "Test it again" else "Test it first", LpIcons.refresh,
                    { go { hub.test(s) } }, Modifier.fillMaxWidth(),
                    if (tested) PillStyle.TONAL else PillStyle.POSITIVE, enabled = ready)
                VSpace(10)
                if (st.sources.isEmpty())
                    NoteLine("LibreBackup has nothing to copy yet.",
                        Lp.muted, LpIcons.infoCircle)
                st.sources.forEachIndexed { i, src ->
                    EntryBox(i == 0) {
                        when {
                            // Moved or removed sources are read-only. Their text prefers
                            // movedLine, then line, then the fixed fallback.
                            src.movedTo != null || src.removed -> {
                                Column(Modifier.fillMaxWidth()) {
                                    OneLine(src.title, MaterialTheme.typography.bodyLarge)
                                    Text(src.movedLine ?: src.line ?: "Source removed",
                                        color = Lp.muted, style = MaterialTheme.typography.bodySmall)
                                    // Remove appears only for a removed source that wasn't moved.
                                    // It only records the name, which opens the confirmation
                                    // dialog instead of deleting right away.
                                    if (src.removed && src.movedTo == null) {
                                        VSpace(8)
                                        PillButton("Remove", LpIcons.trash,
                                            { removing = src.name }, Modifier.fillMaxWidth(),
                                            PillStyle.DANGER, enabled = ready)
                                    }
                                }
                            }
                            else -> {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        OneLine(src.title, MaterialTheme.typography.bodyLarge)
                                        // A copy problem overrides the normal line, and the colour
                                        // follows the same priority: amber for a problem, green
                                        // when ticked, muted otherwise.
                                        Text(src.problem?.let { "Outside copy problem: $it" }
                                                ?: src.line ?: "Backups: not copied to Hetzner",
                                            color = when {
                                                src.problem != null -> Lp.amber
                                                src.ticked -> Lp.green
                                                else -> Lp.muted
                                            },
                                            style = MaterialTheme.typography.bodySmall)
                                    }
                                    Spacer(Modifier.width(8.dp))
                                    Text("Backups", color = Lp.muted, style = MaterialTheme.typography.bodySmall)
                                    // The new checked value goes to tickSource through go, so
                                    // whatever text it returns appears as the card's error line.
                                    LpCheckbox(src.ticked,
                                        // Clearing is always allowed; only ticking waits for a proven test.
                                        { go { tickSource(hub, s, src, it) } },
                                        enabled = ready && (tested || src.ticked))
                                }
                                // Vault is greyed on every source.
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("Vault backup copy · Coming soon",
                                        modifier = Modifier.weight(1f), color = Lp.faint,
                                        style = MaterialTheme.typography.bodySmall)
                                    // This checkbox is fixed at unchecked and disabled, with an
                                    // empty handler.
                                    LpCheckbox(false, { }, enabled = false)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // The dialog sits outside the column, so it shows whenever removing is set. Both buttons clear
    // removing first, which closes the dialog before forgetCopy starts.
    removing?.let { name ->
        ConfirmDialog(
            title = "Remove the copy of $name?",
            body = HzWords.removeBody(name),
            action = "Delete the copy",
            onConfirm = { removing = null; go { hub.forgetCopy(s, name) } },
            onDismiss = { removing = null })
    }
}
