package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.BackupServerRead
import org.zalvotix.admin.model.Server

/** The Backups section of a backup server: the servers it keeps, its people, the way in and the Storage Box copy. */
@Composable
fun BackupServerSection(c: Controller, s: Server) {
    val hub = c.backupServers
    // Read again whenever another backup server is shown.
    LaunchedEffect(s.id) { hub.refresh(s) }
    val rows = hub.healthRows(s)

    SectionHeader(LpIcons.drive, "Backups", "What ${s.name} keeps")
    hub.errors[s.id]?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
    LpCard {
        CardTitle(LpIcons.drive, "Servers it keeps",
            if (hub.doc(s) == null) "Not read yet" else if (rows.isEmpty()) "No server backs up here yet" else null)
        // One row per source, tinted by its light.
        rows.forEachIndexed { i, r ->
            EntryBox(i == 0) {
                Text(r.title, style = MaterialTheme.typography.bodyLarge)
                Text(r.detail, color = lightTint(r.light), style = MaterialTheme.typography.bodySmall)
            }
        }
        VSpace(8)
        PillButton("Add a source", LpIcons.plus, { hub.sheet[s.id] = "addsource" }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
    }
    if (hub.sheet[s.id] == "addsource") AddSourceSheet(c, s) { hub.sheet.remove(s.id) }
    BackupStandbysCard(c, s)
    BsPeopleCard(c, s)
    LibreBackupAccessCard(c, s)
    LibreBackupHetznerCard(c, s)
}

/** The backup server that keeps [s]'s own backups, when one does. */
@Composable
fun BackedUpToCard(c: Controller, s: Server) {
    val (b, src) = c.backupServers.sourceFor(s) ?: return
    val now = c.p.now()
    LpCard {
        CardTitle(LpIcons.drive, "Backed up to ${b.name}", src.name)
        VSpace(6)
        NoteLine(
            if (src.ok) "Last backup ${BackupServerRead.age(src, now)}" else src.note ?: "The last backup failed",
            if (src.ok) Lp.green else Lp.red,
            if (src.ok) LpIcons.checkCircle else LpIcons.warn,
        )
    }
}

/** Whether the keys that open [s]'s backups are kept in LibreVault, with a way to keep them now. */
@Composable
fun BackupKeysCard(c: Controller, s: Server) {
    val hub = c.backupKeys
    // Nothing to say yet (or nothing to keep): no card.
    val (label, good) = hub.words(s) ?: return
    val st = hub.lineOf(s)
    LpCard {
        CardTitle(LpIcons.key, "Backup keys", "Without them the backups of ${s.name} cannot be opened")
        VSpace(6)
        NoteLine(
            label,
            when (good) { true -> Lp.green; false -> Lp.amber; null -> Lp.muted },
            if (good == true) LpIcons.checkCircle else LpIcons.key,
            st?.note?.takeIf { it.isNotBlank() },
        )
        if (good == false) {
            VSpace(8)
            PillButton("Keep them now", LpIcons.key, { hub.keepNow(s) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        }
    }
}

/** The sheet that adds the server in the link flow to a backup server: its name there, the steps, the outcome. */
@Composable
fun BackupLinkSheet(c: Controller) {
    val link = c.backupLink
    val lp = link.lp ?: return
    val bs = link.bs ?: return
    val error = remember(lp.id, bs.id) { mutableStateOf<String?>(null) }
    // Closing while it runs would drop the steps of a link still in progress.
    LpSheet("Back up to ${bs.name}", lp.name, { if (!link.running) link.close() }, icon = LpIcons.link) {
        LpField("Its name on ${bs.name}", link.name, onChange = { link.name = it; link.plan = null },
            placeholder = link.sourceNameFor(lp))
        link.plan?.problem?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
        ToolSteps(link.steps)
        error.value?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
        if (link.message.isNotBlank()) NoteLine(link.message, Lp.green, LpIcons.checkCircle)
        if (link.message.isNotBlank() && !link.running) {
            PillButton("Done", LpIcons.check, { link.close() }, Modifier.fillMaxWidth(), PillStyle.FILLED)
        } else {
            PillButton(
                if (link.running) "Adding…" else "Add ${lp.name}", LpIcons.link,
                {
                    error.value = null
                    c.scope.launch { error.value = link.run() }
                },
                Modifier.fillMaxWidth(), PillStyle.POSITIVE, enabled = !link.running,
            )
        }
    }
}
