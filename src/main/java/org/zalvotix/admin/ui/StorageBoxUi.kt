package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.StorageBoxHub
import org.zalvotix.admin.model.Server

/**
 * Off-site backups of one server to its own folder on a storage box. With [bare] the card frame
 * and the headline are left out.
 */
@Composable
fun StorageBoxCard(c: Controller, s: Server, bare: Boolean = false) {
    // The card draws nothing at all until the storage-box side reports connected. Returning early
    // from a composable simply emits no UI for this composition.
    val storageBoxes = c.storageBoxes
    if (!storageBoxes.connected) return
    // Read so the card recomposes when the secrets change.
    c.secretsRev

    // Both error and confirm are remembered under s.id, so pointing the card at another server
    // starts with a blank error line and no open dialog.
    val scope = rememberCoroutineScope()
    var error by remember(s.id) { mutableStateOf("") }
    // "remove" or "delete" while a confirmation is open.
    var confirm by remember(s.id) { mutableStateOf<String?>(null) }

    // Runs a job and shows what it reports on the error line; null clears the line.
    fun run(job: suspend () -> String?) {
        // When the job finishes, its result replaces the error text, and a null result becomes "",
        // which the blank checks below treat as no error. The job runs in the card's remembered
        // scope, so it is cancelled if the card leaves composition.
        scope.launch { error = job() ?: "" }
    }

    // The refresh reruns whenever the server id or secretsRev changes. It is skipped while secrets
    // are unavailable.
    LaunchedEffect(s.id, c.secretsRev) { if (c.secretsAvailable) storageBoxes.refresh(s) }

    val link = storageBoxes.links[s.id]
    // busy is the text of a running job for this server, or null when idle. storageBoxLine returns
    // this same text as the status line.
    val busy = storageBoxes.busy[s.id]
    val sub = link?.sub
    val box = link?.remote
    // Only a link with a remote box counts as ready. A link with just a sub-account is not ready,
    // so it still gets the setup buttons, limited to its own box.
    val ready = box != null
    val isBs = storageBoxes.isBs(s)
    val movedTo = c.serverMove.movedTo(s)
    // This is true only when this server is not itself isBs and some other server is in
    // backupServers. For example, with backup servers 3 and 7 and s.id 3, server 7 makes it true.
    val otherBs = !isBs && c.backupServers.backupServers().any { it.id != s.id }

    // The label body@ lets the early returns skip the rest of the content without leaving
    // StorageBoxCard, so the confirmation dialogs at the end are still composed.
    val body: @Composable ColumnScope.() -> Unit = body@{
        // A moved server only shows where it went and lets its kept folder be cleared.
        if (movedTo != null) {
            if (bare) Fact("Moved to ${movedTo.name}", LpIcons.bothWays)
            else CardTitle(
                LpIcons.drive, "Off-site: Storage box",
                "Moved to ${movedTo.name}",
            )
            if (sub != null) {
                BoxFact(LpIcons.folder, "Its folder is kept")
                // Remove is hidden while a job runs for this server, so no second job can be
                // started on top of it.
                if (busy == null) {
                    VSpace(8)
                    PillButton(
                        "Remove", LpIcons.trash,
                        { confirm = "delete" }, Modifier.fillMaxWidth(), PillStyle.DANGER,
                    )
                }
            }
            // notes holds the green success text. The moved branch shows notes and the error line
            // itself because it returns before the shared lines below.
            storageBoxes.notes[s.id]?.let {
                VSpace(6)
                Text(it, color = Lp.green, style = MaterialTheme.typography.bodySmall)
            }
            if (error.isNotBlank()) {
                VSpace(6); NoteLine(error, Lp.amber, LpIcons.warn)
            }
            return@body
        }

        if (!bare) {
            CardTitle(LpIcons.drive, "Off-site: Storage box", storageBoxLine(c, s))
            Fact(
                if (isBs) "Copies box-source to its own folder"
                else "Backs up to its own folder",
                LpIcons.folder,
            )
        }
        // "Checking…" shows only while nothing is known yet: there is no link, no running job, and
        // the box list has not loaded.
        if (link == null && busy == null && !storageBoxes.boxesLoaded) {
            LoadingLine("Checking…")
        }
        // The list error appears only without a link. A linked server is described by its link
        // instead.
        if (storageBoxes.boxesError.isNotBlank() && link == null) {
            NoteLine(storageBoxes.boxesError, Lp.amber, LpIcons.warn)
        }

        if (sub != null) {
            EntryBox(true) {
                Fact("Sub-account  ${sub.username}", LpIcons.key)
                Fact("Folder  ${sub.username}", LpIcons.folder)
                // The note shows for a sub-account not marked ours. The delete button at the end
                // is offered only when ours is true.
                if (!sub.ours) {
                    VSpace(2)
                    NoteLine(
                        "Not created by this card. Remove it only drops the link here.",
                        Lp.muted, LpIcons.infoCircle,
                    )
                }
                if (ready) {
                    VSpace(6)
                    Text(
                        if (isBs) "${s.name} copies into this folder."
                        else "${s.name} writes into this folder. Nothing else does.",
                        color = Lp.ink, style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        box?.problem?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
        storageBoxes.notes[s.id]?.let {
            VSpace(6)
            Text(it, color = Lp.green, style = MaterialTheme.typography.bodySmall)
        }
        if (error.isNotBlank()) {
            VSpace(6); NoteLine(error, Lp.amber, LpIcons.warn)
        }
        // The blocker text is shown only when idle. The same blocker check also disables the setup
        // and password-reset buttons below.
        storageBoxes.blocker(s)?.let { if (busy == null) { VSpace(6); NoteLine(it, Lp.muted, LpIcons.infoCircle) } }
        // While a job runs, no action buttons are drawn; the busy text shows through
        // storageBoxLine in the title.
        if (busy != null) return@body

        VSpace(12)
        if (!ready) {
            val boxes = storageBoxes.boxes.toList()
            // All three conditions must hold: an empty list, loading finished, and no load error.
            // This keeps a pending or failed load from reading as an account without boxes.
            if (boxes.isEmpty() && storageBoxes.boxesLoaded && storageBoxes.boxesError.isBlank()) {
                NoteLine(
                    "This account has no storage box yet. Order one at the company, then come back.",
                    Lp.muted, LpIcons.infoCircle,
                )
            }
            // With a sub-account linked, only the box it lives on is offered.
            val shown = if (sub != null) boxes.filter { it.id == sub.boxId } else boxes
            for ((index, b) in shown.withIndex()) {
                EntryBox(index == 0) {
                    BoxFact(LpIcons.drive, "Storage box ${b.id}")
                    if (otherBs) BoxFact(LpIcons.server, "A backup server also keeps copies of this server")
                    VSpace(8)
                    // The button is enabled only while blocker returns null. Whatever
                    // useForBackups reports goes through run onto the error line.
                    ButtonRow(listOf(
                        Btn(
                            if (isBs) "Set up its own folder on box-source" else "Set up its own folder",
                            LpIcons.server, PillStyle.POSITIVE, storageBoxes.blocker(s) == null,
                            { run { storageBoxes.useForBackups(s, b.id) } },
                        ),
                    ))
                }
            }
        } else {
            // Reset password has the same blocker check. Remove has no enabled flag and only opens
            // the confirmation.
            ButtonRow(listOf(
                Btn("Reset password", LpIcons.key, PillStyle.PRIMARY, storageBoxes.blocker(s) == null, {
                    run { storageBoxes.resetPassword(s) }
                }),
                Btn("Remove", LpIcons.trash, PillStyle.DANGER) { confirm = "remove" },
            ))
        }
        // This shows whether or not the link is ready, as long as the sub-account is marked ours.
        if (sub?.ours == true) {
            VSpace(8)
            PillButton(
                "Delete the sub-account and its backups", LpIcons.trash,
                { confirm = "delete" }, Modifier.fillMaxWidth(), PillStyle.DANGER,
            )
        }
    }

    // When bare, a plain full-width Column replaces LpCard.
    if (bare) Column(Modifier.fillMaxWidth()) { body() } else LpCard { body() }

    // confirm holds one string, so at most one dialog is open. Each confirm clears it before
    // launching, so the dialog closes at once and the job's result arrives on the error line.
    when (confirm) {
        "remove" -> ConfirmDialog(
            title = "Remove the storage box from ${s.name}?",
            body = "${s.name} stops backing up to the box. The sub-account and the backups already in it stay on the box. Without the repository password kept in ${s.name}'s settings backup, those backups can't be read again.",
            action = "Remove",
            onConfirm = { confirm = null; run { storageBoxes.removeFromServer(s) } },
            onDismiss = { confirm = null },
        )
        "delete" -> ConfirmDialog(
            title = "Delete ${s.name}'s sub-account?",
            body = "This deletes the sub-account ${sub?.username ?: ""} and every backup of " +
                "${s.name} in its folder at the storage company. It cannot be undone." +
                if (movedTo == null) " ${s.name} also stops backing up to it." else "",
            action = "Delete for good",
            onConfirm = { confirm = null; run { storageBoxes.deleteSubaccount(s) } },
            onDismiss = { confirm = null },
        )
        else -> Unit
    }
}

/** The one-line state of a server's storage box, as shown under the card title. */
fun storageBoxLine(c: Controller, s: Server): String {
    // A moved tag takes precedence over every other state.
    c.serverMove.movedTag(s)?.let { return it }
    val storageBoxes = c.storageBoxes
    val link = storageBoxes.links[s.id]
    // The order of the cases matters. For example, a linked, ready server with a job running shows
    // the busy text, not its backup line.
    return when {
        storageBoxes.busy[s.id] != null -> storageBoxes.busy[s.id]!!
        link == null && !storageBoxes.boxesLoaded -> "Checking…"
        // A null outsideCopy adds "", so the line then starts with the comma. For example, "Daily"
        // gives "Daily, backing up to its own folder".
        link?.remote != null ->
            (storageBoxes.outsideCopy(s) ?: "") +
                if (storageBoxes.isBs(s)) ", copying to its own folder" else ", backing up to its own folder"
        // This is reached when a sub-account exists but no remote box is linked.
        link?.sub != null -> "Sub-account ready, not set up on ${s.name}"
        else -> "Not set up"
    }
}

/** A fact line with a small muted icon, not a button. */
@Composable
fun BoxFact(icon: ImageVector, text: String) {
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        // With top alignment and 2dp of top padding, the icon sits beside the first line of text
        // when the text wraps.
        Icon(icon, contentDescription = null, Modifier.padding(top = 2.dp).size(15.dp), tint = Lp.muted)
        Spacer(Modifier.width(10.dp))
        Text(text, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Sets up storage box folders for several servers at once, one sub-account each. */
@Composable
fun StorageBoxBulkSheet(c: Controller) {
    val storageBoxes = c.storageBoxes
    val scope = rememberCoroutineScope()

    // The row whose sub-account is about to be deleted.
    var wipe by remember { mutableStateOf<StorageBoxHub.BulkRow?>(null) }
    // What the last deletion reported; blank when it went through.
    var wipeError by remember { mutableStateOf("") }
    // The dialog sits outside the sheet. What deleteSub reports shows in the sheet, as in the
    // card.
    wipe?.let { row ->
        val tagged = storageBoxes.links[row.server.id]
        val sub = tagged?.sub
        // Unlike the card, this body omits the "stops backing up" sentence. Here deletion is only
        // offered for moved servers, since hasKeys requires movedTo.
        ConfirmDialog(
            title = "Delete ${row.server.name}'s sub-account?",
            body = "This deletes the sub-account ${sub?.username ?: ""} and every backup of " +
                "${row.server.name} in its folder at the storage company. It cannot be undone.",
            action = "Delete for good",
            onConfirm = {
                wipe = null
                scope.launch { wipeError = storageBoxes.deleteSubaccount(row.server) ?: "" }
            },
            onDismiss = { wipe = null },
        )
    }

    // The sheet's dismiss action calls closeBulk, the same call the Done button uses.
    LpSheet(
        "Hetzner Storage Box", "Choose the servers. Each gets its own sub-account and folder",
        { storageBoxes.closeBulk() },
        lead = { Icon(LpIcons.drive, contentDescription = null) },
    ) {
        // When not connected, the sheet shows only the link prompt. Its button closes the sheet
        // before opening the provider entry.
        if (!storageBoxes.connected) {
            NoteLine(
                "Hetzner is not linked yet. It is linked once, with one token, and then every server can use it.",
                Lp.muted, LpIcons.infoCircle,
            )
            VSpace(8)
            PillButton(
                "Link Hetzner", LpIcons.link,
                { storageBoxes.closeBulk(); c.providers.open("hetzner-cloud") },
                Modifier.fillMaxWidth(), PillStyle.FILLED,
            )
            // The return skips the server list and the action button entirely.
            return@LpSheet
        }
        // The note appears only when there are two or more boxes.
        if (storageBoxes.boxes.size > 1) {
            NoteLine(
                "You have ${storageBoxes.boxes.size} storage boxes. The first one is used.",
                Lp.muted, LpIcons.infoCircle,
            )
        }
        if (storageBoxes.bulk.isEmpty()) Fact("No servers yet.", LpIcons.server)
        for ((index, row) in storageBoxes.bulk.withIndex()) {
            val blocker = storageBoxes.bulkBlocker(row)
            val isBs = storageBoxes.isBs(row.server)
            val movedTo = c.serverMove.movedTo(row.server)
            // A moved server whose sub-account is still there.
            val hasKeys = movedTo != null && storageBoxes.links[row.server.id]?.sub != null
            EntryBox(index == 0) {
                Fact(row.server.name, LpIcons.server)
                if (movedTo != null) BoxFact(LpIcons.bothWays, "Moved to ${movedTo.name}")
                else BoxFact(LpIcons.folder, storageBoxLine(c, row.server))
                if (isBs) BoxFact(LpIcons.folder, "Copies to its own folder")
                blocker?.let { NoteLine(it, Lp.muted, LpIcons.infoCircle) }
                if (hasKeys) {
                    VSpace(6)
                    PillButton(
                        "Delete the sub-account and its backups", LpIcons.trash,
                        { wipe = row }, Modifier.fillMaxWidth(), PillStyle.DANGER,
                    )
                }
            }
        }
        // There is one error line for all rows, showing only the most recent deletion result.
        if (wipeError.isNotBlank()) {
            VSpace(6); NoteLine(wipeError, Lp.amber, LpIcons.warn)
        }
        VSpace(8)
        // Only rows that are both ticked and unblocked are counted. For example, three ticked rows
        // with one blocked give 2, and Set up stays enabled.
        val ticked = storageBoxes.bulk.count { it.ticked && storageBoxes.bulkBlocker(it) == null }
        // After bulkDone, the action becomes Done, which stays disabled while bulkRunning is still
        // true. Before that, Set up needs no running batch and at least one counted row.
        val action = when {
            storageBoxes.bulkDone -> Btn("Done", LpIcons.check, PillStyle.POSITIVE, !storageBoxes.bulkRunning, { storageBoxes.closeBulk() })
            else -> Btn(
                if (storageBoxes.bulkRunning) "Setting up…" else "Set up",
                LpIcons.download, PillStyle.POSITIVE,
                !storageBoxes.bulkRunning && ticked > 0,
                { scope.launch { storageBoxes.runBulk() } },
            )
        }
        ButtonRow(listOf(action))
    }
}
