/*
 * Shows pending server updates from the controller's update hub, `c.updateAll`, in three places: a
 * nav card, a sheet covering every server, and a sheet for one server. The all-servers sheet reads
 * `hub.rows` on each recomposition and colours and labels every row by its state. Only its confirm
 * button calls `hub.start()`, and once no row is waiting or working, a Done button takes its
 * place. The one-server sheet draws only while `c.updateAll.one` is set. Its buttons go through
 * `confirmOne`, `closeOne` and `c.health.refresh`, and whether automatic updates are on decides
 * its wording, tones and which button leads.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.UpdateRow
import org.zalvotix.admin.model.plural

@Composable
fun UpdateAllRow(c: Controller) {
    val n = c.updateAll.count()
    // The card stays while a run is in progress even if the count has reached zero, so the sheet
    // can still be reopened mid-run.
    if (n > 0 || c.updateAll.running) {
        NavCard(
            icon = LpIcons.update,
            title = "Update all servers",
            sub = when {
                // Running is tested first so "Updating…" wins over the count text; n == 1 gets its
                // own singular wording.
                c.updateAll.running -> "Updating…"
                n == 1 -> "1 server has updates waiting"
                else -> "$n servers have updates waiting"
            },
            onClick = { c.updateAll.show() }
        )
    }
}

/* ── the confirmation sheet: list every update, confirm once ───────
   Nothing runs before the single “Update” at the foot. ─── */
@Composable
fun UpdateAllSheet(c: Controller) {
    val hub = c.updateAll
    val rows = hub.rows
    // `none` on an empty list is true, so the `isNotEmpty` check keeps an empty sheet from
    // counting as finished. For example, rows in DONE and FAILED give true, and a single WAITING
    // row gives false.
    val finished = rows.isNotEmpty() && rows.none {
        it.state == UpdateRow.State.WAITING || it.state == UpdateRow.State.WORKING
    }

    LpSheet(
        title = "Update all servers",
        sub = "ZalvoTix and its apps, one server at a time",
        onClose = { hub.close() },
        icon = LpIcons.update
    ) {
        if (rows.isEmpty()) {
            Fact("Nothing is waiting.", LpIcons.check)
        } else {
            LpCard {
                rows.forEachIndexed { i, r ->
                    val tone = when (r.state) {
                        UpdateRow.State.DONE -> Lp.green
                        UpdateRow.State.FAILED -> Lp.red
                        UpdateRow.State.WORKING -> Lp.cyan
                        UpdateRow.State.WAITING -> Lp.amber
                    }
                    // Only the first row gets `first = true`.
                    ListRowItem(
                        icon = LpIcons.server,
                        tint = tone,
                        first = i == 0,
                        chip = {
                            Tag(
                                when (r.state) {
                                    UpdateRow.State.DONE -> "Done"
                                    UpdateRow.State.FAILED -> "Not done"
                                    UpdateRow.State.WORKING -> "Updating…"
                                    UpdateRow.State.WAITING -> "Waiting"
                                },
                                tone
                            )
                        },
                        server = r.server
                    ) {
                        OneLine(r.server.name, MaterialTheme.typography.bodyLarge)
                        Text(
                            r.items.joinToString(", "),
                            style = MaterialTheme.typography.bodySmall,
                            color = Lp.faint
                        )
                        // A note shows only when it is non-blank, and it is red only for a FAILED
                        // row.
                        if (r.note.isNotBlank()) {
                            Text(
                                r.note,
                                style = MaterialTheme.typography.bodySmall,
                                color = if (r.state == UpdateRow.State.FAILED) Lp.red
                                else Lp.faint
                            )
                        }
                    }
                }
            }
        }

        // This button stays through the run itself, with `busy` showing "Updating…"; its label
        // counts rows, such as three rows giving `plural(3, "server")`.
        if (!finished && rows.isNotEmpty()) {
            PillButton(
                text = "Update ${plural(rows.size, "server")}",
                icon = LpIcons.update,
                onClick = { hub.start() },
                style = PillStyle.FILLED,
                busy = hub.running,
                busyLabel = "Updating…",
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Finished and not-finished are exclusive, so exactly one of the two buttons shows
        // whenever rows exist, and neither shows when the list is empty.
        if (finished) {
            PillButton(
                text = "Done",
                icon = LpIcons.check,
                onClick = { hub.close() },
                style = PillStyle.OUTLINED,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/* ── one server's updates ─────────────────────────────────────────
   With automatic updates on, it says they are already handled and
   offers to update now anyway. Otherwise nothing runs until Update
   is pressed. ──────────────────────────────────────────────────── */
@Composable
fun ServerUpdateSheet(c: Controller) {
    // With no server selected, the sheet draws nothing at all.
    val server = c.updateAll.one ?: return
    // `auto` switches the subtitle, the tones, the explanatory banner and which button is primary.
    val auto = NeedsCount.automaticUpdates(c, server)
    val pending = c.updateAll.pendingOf(server)

    LpSheet(
        title = "Update ${server.name}",
        sub = if (auto) "Updates install by themselves" else "Nothing runs until you confirm",
        onClose = { c.updateAll.closeOne() },
        icon = LpIcons.update
    ) {
        // When nothing is pending, "Check again" hands the server to `c.health.refresh` and leaves
        // the sheet open.
        if (pending.isEmpty()) {
            PageState(
                icon = LpIcons.checkCircle,
                title = "Everything is up to date",
                body = "${server.name} has nothing waiting.",
                tone = Lp.green
            )
            PillButton(
                "Check again",
                icon = LpIcons.refresh,
                style = PillStyle.FILLED,
                onClick = { c.health.refresh(server) },
                modifier = Modifier.fillMaxWidth()
            )
            PillButton(
                "Close",
                icon = LpIcons.x,
                style = PillStyle.OUTLINED,
                onClick = { c.updateAll.closeOne() },
                modifier = Modifier.fillMaxWidth()
            )
        } else {
            if (auto) {
                PageState(
                    icon = LpIcons.checkCircle,
                    title = "Handled automatically",
                    body = "These install by themselves tonight, nothing for you to do.",
                    tone = Lp.green
                )
            }
            PageCard(
                icon = LpIcons.update,
                title = "Waiting",
                sub = plural(pending.size, "thing", "things"),
                tone = if (auto) Lp.green else Lp.amber
            ) {
                pending.forEach { p ->
                    PageRow(
                        icon = LpIcons.update,
                        title = p.name,
                        subtitle = p.line.removePrefix(p.name).trim().ifBlank { null },
                        tone = if (auto) TileTone.GREEN else TileTone.AMBER
                    )
                }
            }
            // Both branches can call `confirmOne`. With automatic updates on it is only the
            // outlined secondary choice, and Done, which just closes, is primary.
            if (auto) {
                PillButton(
                    "Done",
                    icon = LpIcons.check,
                    style = PillStyle.FILLED,
                    onClick = { c.updateAll.closeOne() },
                    modifier = Modifier.fillMaxWidth()
                )
                PillButton(
                    "Update now anyway",
                    icon = LpIcons.update,
                    style = PillStyle.OUTLINED,
                    onClick = { c.updateAll.confirmOne(server) },
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                // Without automatic updates, confirming is the filled primary action, labelled
                // with the pending count, and Cancel closes without running anything.
                PillButton(
                    "Update ${plural(pending.size, "thing", "things")}",
                    icon = LpIcons.update,
                    style = PillStyle.FILLED,
                    onClick = { c.updateAll.confirmOne(server) },
                    modifier = Modifier.fillMaxWidth()
                )
                PillButton(
                    "Cancel",
                    icon = LpIcons.x,
                    style = PillStyle.OUTLINED,
                    onClick = { c.updateAll.closeOne() },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
