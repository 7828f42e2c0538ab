/*
 * Builds the Compose content for a server's SSH-key and backup sections from a Controller and a
 * Server. KeysSection and BackupsSection read controller state, choose which notes or cards apply,
 * then hand off to separate cards. BackupStatusCard merges the server's own health document with a
 * backup server's read into one of three states. WhereBackupsGoCard lists other backup servers and
 * connected storage providers and routes clicks to a link sheet, a section or the Providers
 * screen. State held with remember is keyed by the server id, so it starts fresh whenever another
 * server is shown.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.BackupLine
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Role
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.BackupServerRead
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.Capability
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.status.SshMode

/** The SSH keys of one server, with a note first when logging in is stuck. */
@Composable
fun KeysSection(c: Controller, s: Server, target: Pair<String, Int>?) {
    // Read only so this section recomposes when secrets change.
    c.secretsRev
    // With no SSH mode recorded for this server, mode is null, so neither note below matches and
    // only the common cards show.
    val mode = c.sshMode[s.id]
    val others = c.adopt.otherKeys[s.id]
    var looking by remember(s.id) { mutableStateOf(false) }

    SectionHeader(LpIcons.key, "SSH keys", "Which keys can log in to ${s.name}")

    // At most one note is shown, and awaiting the first key is checked first. A server still
    // waiting for its first key shows only the connect card, even if its mode is AUTH_FAILED.
    // Either way, the three cards after the when are always drawn.
    when {
        // The server still waits for its first key: the one job is to connect LibreVault.
        c.backIn.awaitingFirstKey(s) -> LpCard {
            CardTitle(LpIcons.wrench, "Finish setting up: connect LibreVault",
                "LibreVault gives this computer its way in to ${s.name}")
            VSpace(8)
            PrimaryButton("Connect LibreVault", LpIcons.key, { c.connectLibreVault() }, Modifier.fillMaxWidth())
        }
        // A locked key or a refused login: say so and explain why nothing is tried again.
        mode == SshMode.AUTH_FAILED || mode == SshMode.KEY_LOCKED -> LpCard() {
            CardTitle(
                LpIcons.alert,
                if (mode == SshMode.KEY_LOCKED) "The key is locked" else "The server refused the login",
                c.sshNote[s.id]?.takeIf { it.isNotBlank() })
            VSpace(8)
            Text(
                if (mode == SshMode.KEY_LOCKED)
                    "Unlock your SSH key (or add it to your agent), then check again. Nothing is tried until then, so nothing can lock you out."
                else
                    "${Brand.name} stopped asking so it cannot lock you out. If no key can log in, Get me back in on the Overview lists the ways back.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    SshKeysContent(c, s)
    SshKeyRefreshCard(c)
    MoreSettingsCard(c, s)
}

/** Where a server's backups go, or, for a backup server, what it keeps. */
@Composable
fun BackupsSection(c: Controller, s: Server) {
    // Backup servers get their own section and return here, so nothing below, not even the
    // secretsRev read, runs for them.
    if (c.backupServers.isBackupServer(s)) {
        BackupServerSection(c, s)
        return
    }
    // Read only so this section recomposes when secrets change.
    c.secretsRev
    // isSink covers servers whose role is BACKUP but which isBackupServer did not claim. They get
    // a short view.
    val isSink = Roles.of(s) == Role.BACKUP
    val storage = ProviderCatalogue.with(Capability.STORE_BACKUPS, c.providers.connectedIds)
    // Other backup servers that are not paired members.
    val sinks = c.servers.filter { it.id != s.id && it.paired?.isMember != true && Roles.of(it) == Role.BACKUP }
    // Only these two safety findings concern backups. Each becomes an amber warning line above the
    // cards.
    val findings = c.safety.findings(s).filter { it.id == "no-offsite" || it.id == "backup-same-company" }

    SectionHeader(LpIcons.drive, "Backups",
        if (isSink) "${s.name} keeps other servers' backups" else "Where ${s.name}'s backups go")
    for (f in findings) {
        NoteLine("${f.title}. ${f.text}", Lp.amber, LpIcons.warn)
    }
    if (isSink) {
        BackedUpToCard(c, s)
        LpCard {
            Text(
                "Backups of other servers arrive here. What is backed up is set on those servers.",
                color = Lp.faint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Returning here keeps a sink from showing cards about where its own backups go.
        return
    }

    BackupStatusCard(c, s)
    StandbysCard(c, s)
    BackupKeysCard(c, s)
    WhereBackupsGoCard(c, s, storage, sinks)
    DisconnectCard(c, s)
    TidyBackupsCard(c, s)

    // The panel opens through pairing, or through a saved, non-blank WebUI address on a server
    // known to run ZalvoTix.
    val canOpen = s.paired != null || (s.runsZalvoTix == true && !s.webUrl.isNullOrBlank())
    LpCard {
        PlaceRow(
            LpIcons.home,
            null,
            "Backup jobs and restores",
            "Opens in ZalvoTix",
            Lp.faint,
            first = true,
            onClick = if (canOpen) ({ c.openPanel(s, "/apps/overview/backups") }) else null,
        )
        if (!canOpen) {
            VSpace(6)
            Text(
                if (c.caps.of(s)?.lp != true && s.runsZalvoTix != true)
                    "ZalvoTix isn't on this server yet."
                else
                    "No WebUI address is saved for this server yet. Add one with Edit.",
                color = Lp.faint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** One place in a list: an app icon (or a badge), a title, a tinted line under it, and an arrow when it opens. */
@Composable
private fun PlaceRow(
    icon: ImageVector,
    appId: String?,
    title: String,
    sub: String,
    subTint: Color,
    first: Boolean = false,
    onClick: (() -> Unit)?,
) {
    // The click modifier, with button semantics, is added only when there is an onClick, so rows
    // without an action stay inert.
    EntryBox(
        first,
        if (onClick != null) Modifier.clickable(role = androidx.compose.ui.semantics.Role.Button, onClick = onClick)
        else Modifier,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge is used when appId is null or AppIcons has no icon for it.
            if (appId != null && AppIcons.of(appId) != null) {
                AppIconImage(appId, 34.dp)
            } else {
                IconBadge(icon, Lp.cyan, 34.dp)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the remaining width, which keeps the arrow at the
            // right edge.
            Column(Modifier.weight(1f)) {
                OneLine(title, MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                Text(sub, color = subTint, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            }
            if (onClick != null) {
                Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
            }
        }
    }
}

/** The state of the last backups, from the server's own health and from a backup server that keeps them. */
@Composable
fun BackupStatusCard(c: Controller, s: Server) {
    val now = c.p.now()
    val doc = c.health.doc(s)
    val line = BackupLine.of(doc, c.p.now())
    val ext = c.backupServers.sourceFor(s)
    // Newest backup among the jobs that are switched on.
    val newest = doc?.backups?.filter { it.schedule != "off" }?.mapNotNull { it.newestMs }?.maxOrNull()
    val extOk = ext?.second?.ok
    // A failed health line or a failed backup-server read always gives FAILED. Otherwise the
    // line's own state is used. Only when there is no line does a backup-server read count as OK,
    // and with neither the state is NONE_YET. Examples: line null and ext with ok true gives OK.
    // Line null and ext null gives NONE_YET.
    val state = if (line?.failed == true || extOk == false) BackupLine.State.FAILED
    else line?.state ?: if (ext != null) BackupLine.State.OK else BackupLine.State.NONE_YET
    // The newest enabled job's time wins. The backup server's own age is the fallback.
    val age = newest?.let { Fmt.ago(it, now) } ?: ext?.second?.let { BackupServerRead.age(it, now) }
    // A note is kept only from a read that is not ok, so it can serve as the failure reason.
    val reason = ext?.second?.takeIf { !it.ok }?.note

    val (tone, title, sub) = when (state) {
        BackupLine.State.OK -> Triple(Tone.GOOD, "Backups are fine",
            age?.let { "Last backup $it" } ?: "The last one worked")
        // The subtitle falls back in order: the backup server's reason, then the last backup's
        // age, then a pointer to ZalvoTix.
        BackupLine.State.FAILED -> Triple(Tone.BAD, "The last backup failed",
            reason ?: age?.let { "Last backup $it" } ?: "Look at the backup jobs in ZalvoTix")
        BackupLine.State.NONE_YET -> Triple(Tone.WARN, "No backup yet", "Nothing has been backed up from ${s.name}")
    }

    StatusCard(
        tone,
        title,
        sub,
        infoTitle = "Backups",
        info = "The state of the last backups of ${s.name}. Stored is how much a LibreBackup holds for it; Restore tested is the last time a backup was opened to prove it can be restored. What is backed up and how often is set in ZalvoTix on the server.",
    ) {
        VSpace(10)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The two tiles share this local layout, and each takes weight(1f), so the row splits
            // in half.
            val tile: @Composable (String, String, Modifier) -> Unit = { label, value, modifier ->
                Column(modifier) {
                    Text(label, color = Lp.faint, style = MaterialTheme.typography.labelSmall)
                    Text(value, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // Both tiles come from the backup server's read. Without one they show "Not known" and
            // "Not yet".
            tile("Stored", ext?.second?.let { BackupServerRead.quotaShort(it) } ?: "Not known", Modifier.weight(1f))
            tile("Restore tested", ext?.second?.let { BackupServerRead.drillShort(it.drill, now) } ?: "Not yet",
                Modifier.weight(1f))
        }
    }
}

/** The backup servers and storage providers this server's backups can go to. */
@Composable
fun WhereBackupsGoCard(c: Controller, s: Server, storage: List<ProviderInfo>, sinks: List<Server>) {
    c.p.now()
    val hub = c.backupServers
    val ext = hub.sourceFor(s)
    val link = c.backupLink
    // Adding is offered when caps are unknown or do not report basic as true.
    val canAdd = c.caps.of(s)?.basic != true
    var add by remember(s.id) { mutableStateOf(false) }

    LpCard {
        CardTitle(LpIcons.cloud, "Where backups go",
            if (sinks.isEmpty() && storage.isEmpty()) "Nowhere off this server yet" else null) {
            if (canAdd) {
                TextButton(onClick = { add = true }) { Text("Add") }
            }
        }
        // first is shared across both loops, so only the very first entry, whether a sink or a
        // provider, is marked first.
        var first = true
        for (b in sinks) {
            // The backup server this one already backs up to.
            val mine = ext?.first?.id == b.id
            val r = reachLook(c.reach[b.id] ?: Reach.UNKNOWN)
            val sub = if (mine) "${r.second} \u00b7 ${if (ext!!.second.ok) "last backup OK" else "last backup failed"}"
            else "${r.second} \u00b7 not backing up here yet"
            // Green or red shows the result of the last backup to this sink. Sinks not in use take
            // the tint from their reach.
            val tint = if (mine && ext!!.second.ok) Lp.green else if (mine) Lp.red else r.third
            PlaceRow(LpIcons.drive, "backupsink", b.name, sub, tint, first) {
                // A sink not yet in use, with adding allowed, opens the link sheet unless this
                // server is a paired member. Members, the current sink and servers that cannot add
                // all open the sink's own backups section.
                if (!mine && canAdd) {
                    if (s.paired?.isMember != true) {
                        link.open(s, b)
                    } else {
                        c.openSection(b, ServerSection.BACKUPS)
                    }
                } else {
                    c.openSection(b, ServerSection.BACKUPS)
                }
            }
            first = false
        }
        for (p in storage) {
            EntryBox(first) {
                Text(p.name, style = MaterialTheme.typography.bodyLarge)
            }
            first = false
        }
    }

    StorageBoxCard(c, s)
    // The link sheet appears only while the link points at this server, so a link opened for
    // another server is not shown here.
    if (link.lp?.id == s.id) {
        BackupLinkSheet(c)
    }
    if (add) {
        LpSheet("Add a place", "Where ${s.name}'s backups can also go", { add = false }, icon = LpIcons.plus) {
            EntryBox(true, Modifier.clickable(role = androidx.compose.ui.semantics.Role.Button) {
                // The sheet is closed before leaving for the Providers screen.
                add = false
                c.go(Screen.Providers)
            }) {
                Text("Connect a storage provider", style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
