package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.AddKind
import org.zalvotix.admin.app.BackupLinksRun
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.KindRow
import org.zalvotix.admin.app.LinkOffer
import org.zalvotix.admin.app.LinkOffers
import org.zalvotix.admin.app.LinkStep
import org.zalvotix.admin.app.MailRelayHub
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.model.Server

// Pages of the kind funnel as they were drafted for another platform. Their names (WizardPage, LocalScanner,
// persist, c.atlas, c.meta, Scr, Tab ...) exist nowhere in this program and nothing calls these, so this file
// stays out of the build (excluded.txt); KindPages.kt holds the pages that run. See the README.

// Drafted for another platform: WizardPage, the KIND_* ids, their pages, setDraft, setStatus and push exist
// nowhere here, and nothing calls these two. Kept as written, out of the build:
/** The per-kind setup page - called from the finish page, it walks the new server through its part
 *  of the chosen arrangement and shows live progress. Count servers get a picker first (they may
 *  join an existing cluster); the rest set up straight away. Every action here reuses the standalone
 *  engine, so a kind behaves identically to its own page on an existing server.
 *
 *  All of these are scoped to [parent] - a sub-flow launched from the wizard's finish page. [finishKind]
 *  is then called to drop the wizard entirely and reveal the new server's home page. */
@Composable
fun KindPageScreen(kind: String, parent: WizardPage, c: Controller) {
    // Any parent other than ServerStart shows the count main page with a no-op navigation
    // callback.
    when (parent) {
        is WizardPage.ServerStart -> when (kind) {
            KIND_COUNT -> CountServerPage(c)
            KIND_VERIFY -> VerifyServerPage(c)
            KIND_CLUSTER -> ClusterJoinPage(c)
            KIND_BACKUP -> BackupPairPage(c)
            KIND_BLOG -> BlogPairPage(c)
            KIND_MAIL_SERVER -> MailConfirmPage(c, "sets up webmail here", KIND_MAIL_SERVER)
            else -> MailPairPage(c)
        }
        else -> CountMainPageScreen(c, to = {})
    }
}

/** Hand-off from a wizard hole-filling kind back to the shared execution screen. Pushing this kind's
 *  own page makes it the top, driving page, so a kind reused elsewhere behaves identically. */
@Composable
internal fun KindHandoff(kind: String, c: Controller) {
    // Draft and status are reset before the push so the pushed kind page does not inherit the
    // previous kind's target, rows or status.
    LaunchedEffect(kind) {
        c.installer.setDraft("target", "")
        c.installer.setDraft("rows", null)
        c.installer.setStatus(Unit)
        c.installer.push(WizardPage.ServerStart(kind))
    }
}

// The body as drafted for another platform (LocalScanner, persist and settable hub fields exist
// nowhere here), kept as written:
private fun mailPairGo(relay: Server?, home: Server?, c: Controller, hub: MailRelayHub) {
    // Re-entry guard: "Try again" or a re-run effect while steps are still executing returns here,
    // so only one run is ever in flight.
    if (hub.running) return
    hub.running = true
    hub.failed = false
    hub.message = ""
    hub.steps = LocalScanner.relaySteps()
    c.servers = persist.servers
    persist.save()
    c.scope.launch {
        // The callback replaces hub.steps on each update, which is how the page's progress rows
        // change while the run goes on.
        val (ok, msg) = LocalScanner.execSteps("mail_relay", steps = { hub.steps = it })
        hub.failed = !ok
        hub.message = msg
        // running is cleared only after ok and msg are stored, so the page never shows a finished
        // run with a stale message.
        hub.running = false
        c.servers = persist.servers
        persist.save()
    }
}

// Drafted for another platform: AddKind.Stock/Breeds, EntryRow, LookGrid, TileButton, beginAdding, goTo,
// BackupPlanner, PeckableApp, PageId, c.atlas, c.meta, ServerRecord, manifests, isParent, backupSteps, StepDot,
// c.model, saveBackup and reloadAll exist nowhere here, and nothing calls these pages. Kept as written, out of
// the build:
/** The "set up a setup" page: mapping 'BIN' to 'YES' rather than one YES per line. */
@Composable
fun KindPickerPage(c: Controller) {
    PageChrome(label = "Adding", onBack = { c.installer.leave() }) {
        PageHero(
            icon = LpIcons.cubes,
            title = "What are we setting up?",
            subtitle = "Pick the one you want. There is nothing to install for it.",
        )
        // Stock kinds get full-width rows and breeds get two-column tiles. Both begin adding in
        // the same way.
        AddKind.Stock.forEach { k ->
            EntryRow(
                icon = k.icon, tone = k.tone, title = k.title, subtitle = k.blurb,
                modifier = Modifier.fillMaxWidth(),
                onClick = { c.installer.beginAdding(k) },
            )
        }
        VSpace(8)
        LookGrid(columns = 2, modifier = Modifier.fillMaxWidth()) {
            AddKind.Breeds.forEach { k ->
                TileButton(
                    label = k.title, icon = k.icon, tone = k.tone, color = tone(k.tone),
                    onClick = { c.installer.beginAdding(k) },
                )
            }
        }
    }
}

@Composable
fun KindPickerPageContent(c: Controller) {
    KindPickerPage(c)
}

// --- adding a backup: the host, then its chain -----------------------------

/**
 * The machine a backup is being added for. The manifest that installs a Borg backup
 * runs on its host, so it can go nowhere until that is known. "This computer" needs a
 * LinuxServer to run on, so it stays off the list until the admin says which.
 */
@Composable
fun BackupHostsPage(c: Controller) {
    var linuxTarget by remember { mutableStateOf<String?>(null) }
    val asking = remember { mutableStateOf<DraftInput?>(null) }
    // The second list is enabled once a machine is picked or some server is a parent.
    val ready = linuxTarget != null || c.servers.any { it.isParent }

    PageChrome(
        label = "Adding", title = "Back up to LibreBackup",
        onBack = { asking.value = null; c.installer.goTo("kind") },
    ) {
        PageHero(
            icon = LpIcons.drive, tone = LookColors.cyan,
            title = "Where does it back up to?",
            subtitle = "A setup only reaches a computer admin2 manages. Pick where the backups go and which computer is backed up.",
        )

        val installed = c.servers.filter { it.record.manifests.containsKey("kbackup.borgbackup") }
        if (installed.isNotEmpty()) {
            // This is remembered inside the branch, so the pick is dropped if a later pass finds
            // no server with the Borg manifest.
            var picked by remember { mutableStateOf<String?>(null) }
            SurfaceCard {
                CardTitle(LpIcons.hardDrive, "Back up to one already installed")
                VSpace(8)
                FieldLabel("Which one")
                Choices(options = installed.map { it.name }, selected = picked, onSelect = { picked = it })
                VSpace(12)
                PillButton(
                    "Choose",
                    icon = LpIcons.chevronRight,
                    enabled = picked != null,
                    style = PillStyle.OUTLINED,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        val lb = installed.first { it.name == picked }
                        c.installer.beginAdding(AddKind.Backup, preset = mapOf(
                            "linuxserver" to "mine+${lb.id}", "storage" to "already",
                        ))
                    },
                )
            }
            VSpace(10)
        }

        StackedOptions(
            label = "Which machine are the backups going to?",
            options = c.servers,
            selected = linuxTarget,
            onSelect = { linuxTarget = it?.id },
            title = { it.name },
            leading = { serverLeading(it.kind) },
            caption = { "ready, nothing else to add first" },
        )
        VSpace(10)
        StackedOptions(
            label = "And which computer gets the backups?",
            options = c.servers,
            selected = null,
            onSelect = { s ->
                if (s == null) return@StackedOptions
                val draft = mutableMapOf<String, Any?>(
                    "linuxserver" to linuxTarget, "target" to "mine+${s.id}",
                )
                if (s.isParent) draft["name"] = s.name
                val inputs = BackupPlanner.freeInputs(c.servers)
                if (inputs.isEmpty() && s.isParent) {
                    c.installer.openKind(c.atlas.backupKindOrPlainRsync(s))
                } else {
                    asking.value = BackupPlanner.DraftInput("backup-details", "Storage", draft)
                }
            },
            title = { it.name },
            leading = { serverLeading(it.kind) },
            caption = { "it backs up to here" },
            enabled = ready,
        )
        if (!ready) {
            VSpace(8)
            NoteLine("Pick the second machine first. There is nowhere to run a setup without it.", color = LookColors.muted)
        }
    }

    PeckableApp(c, PageId.BackupHosts, asking)
}

@Composable
@org.zalvotix.admin.app.Peckable("three-ways")
fun ThreeWaysPage(c: Controller) {
    var who by remember { mutableStateOf<Server?>(null) }
    var btrfs by remember { mutableStateOf<Server?>(null) }
    var offsite by remember { mutableStateOf<Server?>(null) }
    // Extra LSC backups are offered only on servers that are not parents.
    val remote = c.servers.filter { !it.isParent }
    // A server qualifies for btrfs send when any of its manifests lists btrfs or btrfs-send among
    // its commands.
    val btrfsServers = c.servers.filter { s ->
        s.manifests.values.any { "btrfs" in it.commands || "btrfs-send" in it.commands }
    }
    val meta = c.meta

    PageChrome(
        label = "Three-way backup", title = "Pick the extras for your backup",
        onBack = { c.installer.goTo("servers") },
    ) {
        PageHero(
            icon = LpIcons.hierarchy,
            tone = Lp.green,
            title = "Take backups two or three ways?",
            subtitle = "Pick only the options you want. Once you pick one, another one is guided too.",
        )

        // Extra LSC — flat grid
        SurfaceCard {
            CardTitle(LpIcons.server, "Extra LSC backups")
            VSpace(8)
            DenseGrid(
                items = remote, key = { it.id },
                modifier = Modifier.fillMaxWidth(),
                minCellDp = 140.dp,
            ) { s ->
                RadioRow(who?.id == s.id, s.name) { who = s }
            }
            VSpace(12)
            PillButton(
                "Extra LSC",
                icon = LpIcons.refresh,
                enabled = who != null,
                busy = false,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    val target = who?.let { w -> c.servers.firstOrNull { it.id == w.id } } ?: return@PillButton
                    c.installer.openKind(c.atlas.manifest("kbackup.btrfs-send-init", targetId = target.id))
                },
            )
        }

        // Sending to a computer made from a storage disk — flat grid
        SurfaceCard {
            CardTitle(LpIcons.copy, "Send a btrfs backup")
            VSpace(8)
            DenseGrid(
                items = btrfsServers, key = { it.id }, minCellDp = 140.dp,
                modifier = Modifier.fillMaxWidth(),
            ) { s ->
                RadioRow(btrfs?.id == s.id, s.name) { btrfs = s }
            }
            VSpace(12)
            PillButton(
                "Send a btrfs backup",
                icon = LpIcons.cloudUpload,
                enabled = btrfs != null,
                busy = false,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    val target = btrfs?.let { b -> c.servers.firstOrNull { it.id == b.id } } ?: return@PillButton
                    c.installer.openKind(c.atlas.manifest("kbackup.btrfs-send-init", targetId = target.id))
                },
            )
        }

        // Offsite through rclone — flat list, fillMaxWidth each
        SurfaceCard {
            CardTitle(LpIcons.cloudUpload, "Offsite (Management)")
            VSpace(8)
            if (meta.remotes.isEmpty()) {
                NoteLine("No Mangement servers installed yet")
            } else {
                DenseGrid(
                    items = meta.remotes, key = { it.name }, minCellDp = 140.dp,
                    modifier = Modifier.fillMaxWidth(),
                ) { r ->
                    val ms = c.servers.firstOrNull { s -> s.manifests.containsKey("kbackup.backup_vps") }
                    val usable = ms != null && (ms.isParent ||
                        c.servers.any { s -> s.record.targetableBy(ms.id, "read") })
                    RadioRow(
                        label = r.name, selected = offsite?.name == r.name,
                        enabled = usable,
                        onClick = {
                            if (usable) {
                                offsite = Server(
                                    id = ms?.id ?: "rclone-${r.name}", name = r.name,
                                    record = ms?.record ?: ServerRecord(id = "vps"),
                                )
                            }
                        },
                    )
                }
                VSpace(12)
                PillButton(
                    "Offsite to ${offsite?.name ?: "cloud"}",
                    icon = LpIcons.cloudUpload,
                    enabled = offsite != null,
                    busy = false,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        val o = offsite ?: return@PillButton
                        c.installer.openKind(c.atlas.manifest("kbackup.rclone_init", targetId = o.id,
                            preset = mapOf("config_name" to o.name)))
                    },
                )
            }
        }
    }
    PeckableApp(c, PageId.ThreeWays)
}

@Composable
fun BackupApplyPage(c: Controller) {
    val installer = c.installer
    val steps = installer.backupSteps()
    val done = remember { mutableStateOf(0) }
    val log = remember { mutableStateOf("") }
    val state = remember { mutableStateOf("ready") } // ready, working, finished, failed
    val scope = rememberCoroutineScope()

    // Leaving resets the page to ready with an empty log.
    PageChrome(
        label = "Adding", title = "Set up the backup",
        onBack = {
            state.value = "ready"
            log.value = ""
            installer.leave()
        },
    ) {
        PageHero(
            icon = LpIcons.drive, tone = LookColors.cyan,
            title = if (state.value == "finished") "All set" else "Set up the backup",
            subtitle = when (state.value) {
                "ready" -> backupStepTitle(steps, installer.choose) + " " + installer.planDetails()
                "working" -> backupStepTitle(steps, installer.choose)
                "finished" -> "Nothing to do now. Backups happen nightly, marked in and out. To take one at any time, see (Backup Servers)."
                else -> "This did not finish. Nothing here retries for you."
            },
        )
        // The steps card appears only once a run has begun.
        if (state.value != "ready") {
            VSpace(10)
            LookCard {
                MiniHeading("Steps")
                VSpace(10)
                for (i in steps.indices) {
                    // Dots before done are DONE. The dot at done is WORKING only while the run is
                    // going, and the rest wait, so a failed step shows as waiting.
                    val status = when {
                        i < done.value -> StepState.DONE
                        i == done.value && state.value == "working" -> StepState.WORKING
                        else -> StepState.WAITING
                    }
                    StepDot(steps.getOrNull(i)?.title ?: "Frozen RSYNC", status, note = if (status == StepState.WORKING) "(takes a minute or two)" else null)
                }
                if (log.value.isNotEmpty()) {
                    VSpace(10)
                    MonoBlock(log.value, maxHeight = 140.dp)
                }
            }
        }
        when (state.value) {
            "ready" -> {
                VSpace(14)
                PillButton(
                    backupStepTitle(steps, installer.choose),
                    icon = LpIcons.arrowLeft,
                    enabled = steps.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        state.value = "working"
                        done.value = 0
                        log.value = ""
                        val toDo = installer.backupSteps()
                        scope.launch {
                            // Steps run in order and stop at the first one after which
                            // installResult is false. A null result counts as success. done points
                            // at the running step, so after a failure it stays on the step that
                            // failed.
                            var success = true
                            for (i in toDo.indices) {
                                done.value = i
                                val out = toDo[i].go(c)
                                // Each non-empty output goes into the log on its own line. trim
                                // drops the leading newline the first join would leave, so "a"
                                // then "b" gives "a\nb".
                                if (out.isNotEmpty()) log.value = (log.value + "\n" + out).trim()
                                if (c.model.installResult == false) { success = false; break }
                            }
                            // Setting done to the step count marks every dot DONE. On failure it
                            // is left at the failing index.
                            if (success) done.value = toDo.size
                            // The backup is saved whether or not every step passed. Only after
                            // that does the state change and everything reload.
                            installer.saveBackup()
                            state.value = if (success) "finished" else "failed"
                            c.reloadAll()
                        }
                    },
                )
            }

            "finished" -> {
                VSpace(12)
                PillButton(
                    "Nothing else to do",
                    icon = LpIcons.check,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        state.value = "ready"
                        log.value = ""
                        installer.leave()
                    },
                )
            }

            "failed" -> {
                VSpace(12)
                PillButton(
                    "Try again",
                    icon = LpIcons.refresh,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { state.value = "ready" },
                )
            }
        }
    }
}

// Drafted for another platform: LinkOffers.mailOffer, offer.relay, c.selId, Scr and Tab exist nowhere here.
// Nothing calls it. Kept as written, out of the build:
/**
 * Home card offering to turn on the mail service; its button opens the
 * offered relay server under Servers.
 */
@Composable
fun MailRelayHomeRow(c: Controller) {
    val t = MaterialTheme.colorScheme
    // No card at all when there is no mail offer.
    val offer = LinkOffers.mailOffer(c) ?: return
    ElevatedCard(colors = CardDefaults.elevatedCardColors(containerColor = t.primaryContainer), modifier = Modifier.padding(top = 8.dp)) {
        Column(Modifier.padding(14.dp)) {
            Text(offer.homeT, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(4.dp))
            Text(offer.homeB, fontSize = 12.sp, color = t.onSurfaceVariant)
            // A mail offer is assumed to carry a relay; !! throws if it doesn't.
            val target = offer.relay!!.def
            Spacer(Modifier.height(10.dp))
            // Select the target before switching screen and tab, so the Server screen opens on the
            // relay server.
            Button(onClick = { c.selId = target.id; c.screen = Scr.Server; c.tab = Tab.Servers }) { Text(offer.homeBtn) }
        }
    }
}
