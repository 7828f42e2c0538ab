package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.AddKind
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LinkOffer
import org.zalvotix.admin.model.Server

/** One line in the backup-links or offers run. */
data class LinkRow(val name: String, val phase: LinkPhase, val note: String = "")

enum class LinkPhase { WAITING, WORKING, DONE, FAILED }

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
            NoteLine("Pick the second machine first. There is nowhere to run a setup without it.", tone = LookColors.muted)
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
            tone = LookColors.green,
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
                RadioRow(s.name, who?.id == s.id) { who = s }
            }
            VSpace(12)
            PillButton(
                "Extra LSC",
                icon = LpIcons.refresh,
                enabled = who != null,
                loading = false,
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
                RadioRow(s.name, btrfs?.id == s.id) { btrfs = s }
            }
            VSpace(12)
            PillButton(
                "Send a btrfs backup",
                icon = LpIcons.cloudUpload,
                enabled = btrfs != null,
                loading = false,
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
                        text = r.name, selected = offsite?.name == r.name,
                        enabled = usable,
                        onSelect = {
                            if (usable) {
                                offsite = ms ?: Server(
                                    id = "rclone-${r.name}", name = r.name,
                                    record = ServerRecord(id = "vps"),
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
                    loading = false,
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

// --- this server won't see LibreBackup — set it to see its own ---------------

/** Links each server of the run to the backup target; the run starts once, when there are rows. */
@Composable
fun BackupLinkPage(c: Controller) {
    val ins = c.installer
    val run = c.backupLinks
    var started by remember { mutableStateOf(false) }
    fun go() {
        c.linkBackups(run)
    }
    val target = run.target?.id
    // This effect is keyed on the target id alone, so a change of target runs it again. The
    // started flag still allows only one automatic run while this page stays composed. If the rows
    // are empty when it runs, nothing starts until the target changes.
    LaunchedEffect(target) {
        if (!started && run.rows.isNotEmpty()) {
            started = true
            go()
        }
    }

    PageHero(
        icon = LpIcons.drive,
        title = "Backing up on ${run.target?.name ?: "the LibreBackup"}",
        subtitle = null,
        tone = Lp.green,
    )
    LpCard(accent = true) {
        CardTitle(
            LpIcons.link,
            "Linking ${run.rows.size} ${if (run.rows.size == 1) "server" else "servers"}",
            if (run.running) "Each one asks for its first backup" else null,
        )
        VSpace(10)
        ProcessRows(run.rows)
    }
    // Retrying calls the link run again directly, past the started flag. The button only appears
    // once the run has finished with at least one failure.
    if (run.finished && run.failed > 0) {
        PillButton(
            "Try again", icon = LpIcons.refresh, onClick = { go() },
            modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED,
        )
    }
    if (run.finished) {
        // Done is outlined when anything failed, which leaves Try again as the filled button.
        PillButton(
            "Done",
            icon = LpIcons.check, onClick = { finishKind(c) },
            modifier = Modifier.fillMaxWidth(), style = if (run.failed > 0) PillStyle.OUTLINED else PillStyle.FILLED,
        )
    }
}

// --- what to take on other servers, and where ---------------------------------

/** Shows the offer named in the draft as "kind:source:target", or a way back when any part is gone. */
@Composable
fun LinkOfferPage(c: Controller) {
    val ins = c.installer
    // The draft's offer reads as "kind:source:target", so "x:a:b" looks up kind x, source a and
    // target b. A missing or short value gives parts that match nothing, and the page shows the
    // note below instead.
    val key = (ins.draft["offer"] as String?).orEmpty().split(':')
    val offer = AddKind.values().firstOrNull { it.id == key.getOrNull(0) }
    val src = c.servers.firstOrNull { it.id == key.getOrNull(1) }
    val tgt = c.servers.firstOrNull { it.id == key.getOrNull(2) }
    if (offer == null || src == null || tgt == null) {
        NoteLine("This offer is not there any more.", tone = Lp.muted, icon = LpIcons.infoCircle)
        PillButton("Back", icon = LpIcons.arrowLeft, modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED,
            onClick = { ins.leave() })
        return
    }
    val o = LinkOffer(offer, src, tgt)
    OfferCard(
        o,
        yes = { startOffer(c, LinkOffer(offer, src, tgt)) },
        notNow = { putOff(c, LinkOffer(offer, src, tgt)); ins.leave() },
    )
}

@Composable
fun LinkOfferPageContent(c: Controller) { LinkOfferPage(c) }

/** The wizard floor. We leave through here if we may not be here,
 *  so every group answers on this rail and resolves to nothing. */
@Suppress("UNUSED_PARAMETER")
@androidx.compose.runtime.Composable
fun ServerToLicencePage(c: Controller) {}
