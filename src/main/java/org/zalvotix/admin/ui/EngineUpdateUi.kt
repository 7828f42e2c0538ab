/*
 * Runs a Docker engine update on one server from a dialog, talking to it only through
 * EngineUpdate.call with "--check" when the dialog opens, an empty argument to start the update
 * and "--status" to poll. Two coroutines write the shared state phase, doc and error. The first
 * runs once on open, and the second acts only after the Update now button sets go. phase moves
 * from CHECKING to READY or ERROR, then from RUNNING to FINISHED or ERROR, and both the button row
 * and the body are picked from phase and the latest doc.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.EngineUpdate
import org.zalvotix.admin.model.Server

// The dialog checks for a Docker update on open, runs the update with progress,
// and offers a restart when the server reports that one is needed.
@Composable
fun EngineUpdateDialog(c: Controller, s: Server, close: () -> Unit) {
    // It starts in CHECKING, so no update button is offered until the check has answered.
    var phase by remember { mutableStateOf(EnginePhase.CHECKING) }
    // Each successful call replaces the whole report, so the body always shows the latest answer.
    var doc by remember { mutableStateOf<EngineUpdate.Doc?>(null) }
    var error by remember { mutableStateOf("") }
    // Setting this to true restarts LaunchedEffect(go), and nothing sets it back to false.
    var go by remember { mutableStateOf(false) }

    // CHECK: ask the server what an update would change.
    LaunchedEffect(Unit) {
        val a = EngineUpdate.call(c, s, "--check")
        val d = a.doc
        // A reply without a doc counts as failure; a null error becomes an empty string, so the
        // ERROR note still renders.
        if (d != null) { doc = d; phase = EnginePhase.READY } else { error = a.error ?: ""; phase = EnginePhase.ERROR }
    }

    // RUN: kick, then poll the report until the server writes a terminal state.
    LaunchedEffect(go) {
        // The effect also runs on first composition with go false, and this return keeps that pass
        // from starting an update.
        if (!go) return@LaunchedEffect
        phase = EnginePhase.RUNNING
        val kick = EngineUpdate.call(c, s, "")
        val d = kick.doc
        // If the kick returns no report, the run stops here before any polling.
        if (d != null) { doc = d } else { error = kick.error ?: ""; phase = EnginePhase.ERROR; return@LaunchedEffect }
        var tries = 0; var miss = 0
        // It polls every 4 seconds for at most 300 tries, which is about 20 minutes. If the kick's
        // own report is already finished, the loop is skipped.
        while (doc?.finished != true && tries < 300) {
            delay(4000); tries++
            val r = EngineUpdate.call(c, s, "--status")
            val nd = r.doc
            // Only five failed polls in a row end the run, because miss resets on any good reply;
            // four failures, a success, then four more failures keeps polling.
            if (nd != null) { doc = nd; miss = 0 } else { miss++; if (miss >= 5) { error = r.error ?: ""; phase = EnginePhase.ERROR; return@LaunchedEffect } }
        }
        // This is reached when finished is true or the try limit runs out, and the body then
        // judges the result from doc.state.
        phase = EnginePhase.FINISHED
    }

    // The delegated doc cannot be smart cast, so this local copy lets the branches below use d as
    // non-null.
    val d = doc

    LpDialog(
        "Update Docker?",
        close,
        {
            // The first matching branch wins, so at most one button shows; while RUNNING no branch
            // matches and the dialog offers no way out.
            when {
                (phase == EnginePhase.READY) && d != null && d.state != "nothing" && d.packages.isNotEmpty() ->
                    PillButton("Update now", LpIcons.download, onClick = { go = true }, style = PillStyle.FILLED)
                // The dialog closes first, then the controller is asked to restart this server.
                phase == EnginePhase.FINISHED && d?.restartNeeded == true ->
                    PillButton("Restart now", LpIcons.power, onClick = { close(); c.askRestart(s) }, style = PillStyle.FILLED)
                phase != EnginePhase.RUNNING -> PillButton("Close", null, onClick = close, style = PillStyle.FILLED)
            }
        }
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Fact("The apps stop for a minute or two while Docker updates, then start again", LpIcons.clock)
            Fact("If a restart is needed afterwards, you can do it here", LpIcons.refresh)

            // In ERROR only the error note shows, even when a report from an earlier call exists.
            when (phase) {
                EnginePhase.CHECKING -> Fact("Checking…", LpIcons.clock)
                EnginePhase.ERROR ->
                    NoteLine(error, Lp.amber, LpIcons.warn)
                else -> if (d != null) {
                    if (d.state == "nothing") {
                        NoteLine(
                            d.message.ifBlank { "Docker is already up to date." },
                            Lp.green, LpIcons.checkCircle
                        )
                    }
                    // firstOrNull prefers docker-ce, and first() is reached only when the list is
                    // non-empty.
                    if (d.packages.isNotEmpty()) {
                        // The line reads like one change. The version numbers and
                        // package names stay on click, behind the info control.
                        val main = d.packages.firstOrNull { it.name == "docker-ce" }
                            ?: d.packages.first()
                        // With docker-ce going from "5:24.0.7-1" to "5:25.0.0-1" and two other
                        // packages, this reads "Docker 24.0.7 → 25.0.0, with 2 related parts". A
                        // blank from drops out and leaves "Docker 25.0.0".
                        val line = "Docker " +
                            listOf(plainVersion(main.from), plainVersion(main.to)).filter { it.isNotBlank() }.joinToString(" → ") +
                            (if (d.packages.size > 1) ", with ${d.packages.size - 1} related ${if (d.packages.size == 2) "part" else "parts"}" else "")
                        EntryBox() {
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(LpIcons.update, null, Modifier.size(20.dp), tint = Lp.cyan)
                                Spacer(Modifier.width(12.dp))
                                Text(
                                    line,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                // The info text lists every package, the main one included, one
                                // per line with trimmed versions.
                                InfoButton(
                                    "What is updated",
                                    d.packages.joinToString("\n") { p ->
                                        "${p.name}: ${listOf(plainVersion(p.from), plainVersion(p.to)).filter { it.isNotBlank() }.joinToString(" → ")}"
                                    }
                                )
                            }
                        }
                    }

                    // Progress and results appear only once a run has started, so READY shows just
                    // the summary.
                    if (phase == EnginePhase.RUNNING || phase == EnginePhase.FINISHED) {
                        // A failed state replaces the running note, so "Updating…" and the failure
                        // never show together.
                        if (d.state == "failed") {
                            NoteLine(
                                d.message.ifBlank { "The update didn't finish." },
                                Lp.red, LpIcons.warn
                            )
                        } else if (phase == EnginePhase.RUNNING) {
                            NoteLine(
                                d.message.ifBlank { "Updating…" },
                                Lp.cyan, LpIcons.clock
                            )
                        }
                        for (a in d.apps) {
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    if (a.ok) LpIcons.checkCircle else LpIcons.warn, null,
                                    Modifier.size(16.dp),
                                    tint = if (a.ok) Lp.green else Lp.amber
                                )
                                Spacer(Modifier.width(8.dp))
                                // A failed app gets " didn't start" appended and an amber warning
                                // icon.
                                OneLine(
                                    a.app + if (a.ok) "" else " didn't start",
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                        if (phase == EnginePhase.FINISHED && d.state == "done") NoteLine(
                            d.message.ifBlank { "Done." }, Lp.green, LpIcons.checkCircle
                        )
                        // This note can show together with the done note, and matches the Restart
                        // now button's condition.
                        if (phase == EnginePhase.FINISHED && d.restartNeeded) NoteLine(
                            "${s.name} needs a restart to finish.", Lp.amber, LpIcons.power
                        )
                    }
                }
            }
        }
    }
}

// Strips the epoch, the package revision and any tilde suffix from a version string.
fun plainVersion(v: String?): String =
    (v ?: "").substringAfter(':').substringBefore('-').substringBefore('~').trim()
