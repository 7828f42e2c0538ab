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

/** The pages that belong to the kind funnel. */
val KIND_PAGES = setOf("kindwhere", "kindhave", "mailinstall", "mailready", "mailpair", "bssetup", "bsready", "bslink")

/** Icon per kind, taken from the shared LpIcons set. */
fun kindIcon(k: AddKind): ImageVector = when (k) {
    AddKind.EVERYTHING -> LpIcons.server
    AddKind.MAIL -> LpIcons.mail
    AddKind.BACKUPS -> LpIcons.drive
}

/**
 * These when blocks have no else branch, so a new AddKind fails to compile until it gets a tone
 * here and an icon in kindIcon.
 */
private fun kindTone(k: AddKind): Color = when (k) {
    AddKind.EVERYTHING -> Lp.cyan
    AddKind.MAIL -> Lp.red
    AddKind.BACKUPS -> Lp.green
}

@Composable
fun KindMark(k: AddKind, size: Dp = 48.dp) {
    // A kind with a null product passes an empty list.
    ProductMark(listOfNotNull(k.product), kindIcon(k), kindTone(k), size)
}

@Composable
fun KindCard(k: AddKind, onClick: () -> Unit) {
    // The "uses" pill appears only when uses is non-null.
    PageRow(
        icon = null,
        title = k.title,
        subtitle = k.line,
        tags = listOfNotNull(k.uses?.let { it to Lp.muted }),
        leading = { KindMark(k, 52.dp) },
        onClick = onClick,
    )
}

@Composable
fun KindStart(c: Controller) {
    val ins = c.installer
    PageHero(LpIcons.server, "What's this server for?", null)
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        // Each kind's click lambda is remembered per installer and kind, so recomposition keeps
        // the same lambda. The kind is set before moving to "kindwhere", so that page already sees
        // the chosen kind.
        AddKind.values().forEach { k ->
            KindCard(k, remember(ins, k) { { ins.kind = k; ins.go("kindwhere") } })
        }
        PageRow(
            icon = LpIcons.link,
            title = "Join a server",
            subtitle = "You have a code or a link from it.",
            tone = TileTone.PURPLE,
            onClick = remember(ins) { { ins.choose(PathId.JOIN) } },
        )
        PageRow(
            icon = LpIcons.refresh,
            title = "Restore a lost server",
            subtitle = "Bring a server back from its backups.",
            tone = TileTone.GREEN,
            onClick = remember(ins, c) { { ins.leave(); c.serverRestore.openPicker() } },
        )
    }
}

// Lets the user choose where a new item of the chosen kind should go: a hero header,
// a row to have one made and a row to use an existing server, then a closing card.
@Composable
fun KindWherePage(c: Controller) {
    val ins = c.installer
    // With no kind chosen yet, the page reads as if everything was picked.
    val k = ins.kind ?: AddKind.EVERYTHING
    // Only adds a note to the subtitle below; the row stays tappable and calls makeOne either way.
    val canBuy = c.p.device.canRunSsh && c.ssh.canDrive
    PageHero(kindIcon(k), "Where should it go?", k.title, kindTone(k))
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
        horizontalAlignment = Alignment.Start,
    ) {
        PageRow(
            LpIcons.plus, "Make one for me",
            "Pick a hosting company. ${Brand.name} orders it and sets it all up." +
                if (canBuy) "" else " Ordering needs a computer.",
            TileTone.GREEN,
            listOf("Ready in minutes" to Lp.green, "Costs a few euros a month" to Lp.amber),
        ) { ins.makeOne(k) }
        PageRow(
            LpIcons.server, "Use a server I have",
            when (k) {
                AddKind.EVERYTHING -> "One you rent, or a computer at home."
                AddKind.MAIL -> "One you rent with a public address. A computer at home can't be a relay."
                AddKind.BACKUPS -> "One you rent, or a computer at home with a big disk."
            },
            tags = when (k) {
                AddKind.MAIL -> listOf("Needs a public address" to Lp.amber)
                AddKind.BACKUPS -> listOf("Needs plenty of space" to Lp.amber)
                else -> emptyList()
            },
        ) { ins.useOne(k) }
    }
    PageCard(LpIcons.shield, "Done for you") {
        Text(
            "${Brand.name} pays the rental and keeps it backed up — nothing to administer, " +
                "and no operator cut of anything you earn. Want to go without? You can still " +
                "use \"Use a server I have\" by hand.",
            style = MaterialTheme.typography.bodySmall, color = Lp.muted,
        )
    }
}

@Composable
fun KindHavePage(c: Controller) {
    val ins = c.installer
    // With no kind chosen yet, the page falls back to mail.
    val k = ins.kind ?: AddKind.MAIL
    // Unpaired servers reachable over SSH that don't already serve this kind
    val mine = c.servers.filter {
        // A null pairing counts as unpaired. Kinds other than mail and backups match no server,
        // leaving only the address row.
        it.paired?.isMember != true && c.hasSsh(it) && when (k) {
            // A null role result counts as not serving mail, so the server stays listed.
            AddKind.MAIL -> Roles.has(it, Product.LIBREPOST) != true
            AddKind.BACKUPS -> !c.backupServers.isBackupServer(it)
            else -> false
        }
    }
    PageHero(kindIcon(k), "Which server?", k.title, kindTone(k))
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        mine.forEach { s ->
            val sub = if (s.host.isBlank()) s.sshAlias ?: "" else s.host
            PageRow(
                null,
                leading = { ServerIcon(s, 40.dp) }, title = s.name, subtitle = sub,
                onClick = { ins.useFor(k, s) },
            )
        }
        // Always shown, even when no server matches, and passes no server to useFor.
        PageRow(LpIcons.terminal, "A server by its address", "Any server you can reach over SSH.",
            tone = TileTone.GREEN, onClick = { ins.useFor(k, null) })
    }
}

/**
 * One icon-and-text line per row, in list order, coloured by step state.
 */
@Composable
fun ProcessRows(rows: List<KindRow>) {
    // The gap goes between rows only, so an empty or one-item list adds no spacing.
    rows.forEachIndexed { i, r ->
        if (i > 0) VSpace(8)
        Row(verticalAlignment = Alignment.Top) {
            val tint = when (r.state) {
                LinkStep.State.DONE -> Lp.green
                LinkStep.State.FAILED -> Lp.red
                LinkStep.State.WORKING -> Lp.cyan
                else -> Lp.faint
            }
            // Only failed and working steps get their own icon; every other state, pending
            // included, shows the check circle and differs only by its faint tint.
            val ic = when (r.state) {
                LinkStep.State.FAILED -> LpIcons.warn
                LinkStep.State.WORKING -> LpIcons.clock
                else -> LpIcons.checkCircle
            }
            Icon(ic, null, modifier = Modifier.size(18.dp).padding(top = 2.dp), tint = tint)
            Spacer(Modifier.width(10.dp))
            Column(horizontalAlignment = Alignment.Start) {
                Text(r.title, style = MaterialTheme.typography.bodyMedium)
                // A blank note adds no second line.
                if (r.note.isNotBlank()) Text(r.note, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The server of the installer's current context. */
private fun kindServer(c: Controller): Server? = c.installer.ctx().server

/** Ends the current kind: a lone kind leaves the installer, otherwise the installer finishes. */
private fun finishKind(c: Controller) {
    if (c.installer.single) c.installer.leave() else c.installer.finish()
}

@Composable
fun MailInstallPage(c: Controller) {
    val installer = c.installer
    val hub = c.mailRelay
    val relay = kindServer(c)
    // The home server is the first server offered for mail links
    // that the mail relay can take its name from.
    val home = relay?.let { r ->
        LinkOffers.forTarget(c, r, AddKind.MAIL)
            .map { it.source }
            .firstOrNull { hub.relayName(it) != null }
    }
    // Start the relay by itself.
    val started = remember { mutableStateOf(false) }
    // Keyed on both ids, so the effect reruns when either server changes, but the started flag
    // lets only the first run call go.
    LaunchedEffect(relay?.id, home?.id) {
        if (!started.value && relay != null && home != null) {
            // Set before go, so a later key change never starts a second run. After that, only Try
            // again calls go.
            started.value = true
            go(relay, c, hub, home)
        }
    }

    PageHero(LpIcons.mail, "Installing LibrePost", subtitle = relay?.name, tone = Lp.red)
    if (relay == null) {
        NoteLine("There is no server to put it on yet.", color = Lp.amber, icon = LpIcons.warn)
        return
    }
    // Without a home server the relay has no name, so the page offers to finish instead.
    if (home == null) {
        NoteLine(
            "LibrePost is named after your home server's mail domain (post.example.org). No server in your list has a mail app and a domain yet. Add the domain to it first.",
            color = Lp.amber, icon = LpIcons.infoCircle,
        )
        PillButton("Done for now", LpIcons.check, { finishKind(c) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        return
    }
    LpCard(Modifier, true) {
        CardTitle(LpIcons.mail, "LibrePost on ${relay.name}", if (hub.running) "This takes a few minutes" else null)
        VSpace(10)
        ProcessRows(hub.steps)
    }
    // Try again shows only once the run has stopped, so a tap can't start a second run on top of
    // one in progress.
    if (hub.failed && !hub.running) {
        NoteLine(hub.message, color = Lp.red, icon = LpIcons.warn)
        PillButton("Try again", LpIcons.refresh, { go(relay, c, hub, home) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
    } else if (hub.finished) {
        PillButton("Next", LpIcons.arrowRight, { installer.advance() }, Modifier.fillMaxWidth(), PillStyle.FILLED)
    }
}

/** Installs the relay on [relay], named after [home]'s mail domain; the hub shows the steps. */
private fun go(relay: Server, c: Controller, hub: MailRelayHub, home: Server?) {
    c.scope.launch { hub.install(relay, home) }
}

/** Starts the backup server setup with the passphrase the page holds; the hub shows the rows. */
private fun go(bs: Server, c: Controller, hub: org.zalvotix.admin.app.BackupSetupHub, master: MutableState<String>) {
    c.scope.launch { hub.run(bs, master.value) }
}

/** Starts the pairing an offer proposes: mail goes to the mail pairing page, anything else to the backup link. */
fun startOffer(c: Controller, o: LinkOffer) {
    val ins = c.installer
    // Source and target ids go into the draft before go, so both are set when the next page opens.
    ins.draft["home"] = o.source.id
    ins.draft["target"] = o.target.id
    if (o.kind == AddKind.MAIL) ins.go("mailpair")
    else {
        // Non-mail offers open the backup link for the target, with the source as its only entry.
        c.backupLinks.open(o.target, listOf(o.source))
        ins.go("bslink")
    }
}

fun putOff(c: Controller, o: LinkOffer) {
    LinkOffers.snooze(c, o)
}

/** Shown once the relay is set up; offers each waiting mail server to send through it. */
@Composable
fun MailReadyPage(c: Controller) {
    val inst = c.installer
    val relay = kindServer(c)
    // Keys of offers put off on this page, so they drop out of the list at once.
    var hidden by remember { mutableStateOf<Set<String>>(emptySet()) }
    PageState(
        icon = LpIcons.checkCircle,
        title = "${relay?.name ?: "The relay"} is ready",
        body = "LibrePost is on, and it accepts mail only for your own domains.",
        tone = Lp.green,
    )
    // No relay gives an empty list, so the note below shows instead of cards.
    val offers = relay?.let { LinkOffers.forTarget(c, it, AddKind.MAIL) }.orEmpty()
        .filter { it.key !in hidden }
    if (offers.isEmpty()) {
        NoteLine("No server of yours with a mail app is waiting for a relay. " +
            "When one is, you are asked here and in Things to check.",
            Lp.muted, LpIcons.infoCircle)
    }
    // Accepting fills the draft just as startOffer does for mail offers.
    offers.forEach { o ->
        OfferCard(o,
            yes = {
                inst.draft["home"] = o.source.id
                inst.draft["target"] = o.target.id
                inst.go("mailpair")
            },
            notNow = { putOff(c, o); hidden = hidden + o.key })
    }
    // Done finishes even while offers are still listed.
    PillButton("Done", LpIcons.check, onClick = { inst.finish() },
        modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
}


// ---- The mail relay: two servers get paired ---------------------------------------------------
// The home server's DNS records to point at the relay are listed on its Domains page afterwards,
// and the relay's reverse DNS is set at the hosting company; neither is done here.

/** Pairs the relay to the home server. Each step lands on its own row of the hub's steps, which
 *  the page shows as progress; "Try again" runs this once more. */
private fun mailPairGo(relay: Server?, home: Server?, c: Controller, hub: MailRelayHub) {
    // The hub's pair() keeps one run at a time, replaces the steps and sets the message itself.
    if (relay == null || home == null) return
    c.scope.launch { hub.pair(home, relay) }
}

@Composable
fun MailPairPage(c: Controller) {
    val installer = c.installer
    val hub = c.mailRelay
    // When the draft has no usable target id, the relay falls back to kindServer(c).
    val relay = (installer.draft["target"] as String?)?.let { id -> c.servers.find { it.id == id } } ?: kindServer(c)
    val home = (installer.draft["home"] as String?)?.let { id -> c.servers.find { it.id == id } }

    // The remembered flag makes the effect start the pairing once, even when relay or home ids
    // change and the effect restarts.
    val started = remember { mutableStateOf(false) }
    androidx.compose.runtime.LaunchedEffect(relay?.id, home?.id) {
        if (!started.value && relay != null && home != null) { started.value = true; mailPairGo(relay, home, c, hub) }
    }

    PageHero(LpIcons.mail, "Sending mail through ${relay?.name ?: "the relay"}", home?.name, Lp.red)
    if (relay == null || home == null) {
        NoteLine("Pick the two servers first.", Lp.amber, LpIcons.warn)
        return
    }

    LpCard(highlight = true) {
        CardTitle(LpIcons.link, "${home.name} and ${relay.name}")
        VSpace(10)
        ProcessRows(hub.steps)
    }

    // The retry buttons appear only after a failed run has ended, never while one is executing.
    if (hub.failed && !hub.running) {
        NoteLine(hub.message, Lp.red, LpIcons.warn)
        PillButton("Try again", LpIcons.refresh, { mailPairGo(relay, home, c, hub) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
        PillButton("Not now", LpIcons.skip, { finishKind(c) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
    } else if (hub.finished) {
        NoteLine(
            "${home.name}'s DNS records for the relay (MX, SPF, DMARC) are listed on its Domains page; the relay's reverse DNS is set at your hosting company.",
            Lp.muted,
            LpIcons.infoCircle,
        )
        PillButton("Done", LpIcons.check, { finishKind(c) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
    }
}

// Builds the backup setup page: the master passphrase field, the progress card,
// and the buttons that start, continue, or finish the setup in a browser.
@Composable
fun BackupSetupPage(c: Controller) {
    val ins = c.installer
    val hub = c.backupSetup
    // The backup server to set up, else the wizard's.
    val bs = kindServer(c) ?: c.wizard.server
    // The master passphrase choice, with a suggestion already on screen to accept.
    val masterState = remember { mutableStateOf(ins.draft["bsmaster"] ?: hub.suggestMaster().also { ins.draft["bsmaster"] = it }) }
    // The state object itself, not only its value, is passed to go below, so the page and the
    // setup share one passphrase holder.
    var master by masterState

    PageHero(LpIcons.drive, "Set up ${bs?.name ?: "the LibreBackup"}",
        "Everything is done here. You never open its own web page.", Lp.green)
    if (bs == null) {
        NoteLine("There is no server yet.", Lp.amber, LpIcons.warn)
        // Stop here: everything below, including the call to go, needs a server.
        return
    }

    // Before the setup starts, ask for the master passphrase.
    if (!hub.done && !hub.running) {
        PageBlock {
            // Each edit also goes to the draft, because the remembered state is lost when the page
            // leaves the screen and is then refilled from the draft.
            LpField("Master passphrase", master, onChange = { master = it; ins.draft["bsmaster"] = it },
                leading = LpIcons.key)
            Text("It opens the LibreBackup's vault of backup passwords, and it is yours: write it down, or keep it in LibreVault. A strong one is suggested.",
                color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        NoteLine("The admin password is made for you and kept in LibreVault.", Lp.muted, LpIcons.lock)
    }
    // Progress of each setup step.
    if (hub.rows.isNotEmpty()) {
        LpCard(highlight = true) {
            CardTitle(LpIcons.checkCircle, "Setting up", null)
            VSpace(10)
            ProcessRows(hub.rows)
        }
    }
    // Done is checked before running, so a finished setup always shows Next.
    if (hub.done) {
        PillButton("Next", LpIcons.arrowRight, { ins.advance() }, Modifier.fillMaxWidth(), style = PillStyle.FILLED)
    } else if (hub.running) {
        // Nothing to add while it runs.
    } else {
        // Not started, or it failed: show the message and offer to try again.
        if (hub.failed) NoteLine(hub.message, Lp.red, LpIcons.warn)
        // Enabled only once the passphrase has at least 12 characters.
        PillButton(if (hub.failed) "Try again" else "Set it up", LpIcons.arrowRight,
            { go(bs, c, hub, masterState) }, Modifier.fillMaxWidth(), style = PillStyle.FILLED,
            enabled = master.length >= 12)
        // Offered only while the setup is neither done nor running.
        if (hub.tooOld) {
            // Too old to be set up here: let it be finished in a browser.
            PillButton("I'll finish it in a browser", LpIcons.skip, { ins.advance() },
                Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
        }
    }
}

// The backup-ready page lists the servers waiting for a backup place
// and lets the user choose which to back up.
@Composable
fun BackupReadyPage(c: Controller) {
    val ins = c.installer
    val bs = kindServer(c)
    // Offers are empty whenever there is no backup server, so the check below falls through to the
    // note.
    val offers = if (bs != null) LinkOffers.forTarget(c, bs, AddKind.BACKUPS) else emptyList()
    // Everything starts ticked.
    val ticked = remember(offers.size) { mutableStateOf(offers.map { it.source.id }.toSet()) }
    PageState(
        LpIcons.checkCircle, "${bs?.name ?: "The LibreBackup"} is ready", "It is on and set up.",
        Lp.green
    )
    if (bs != null && offers.isNotEmpty()) {
        PageBlock {
            Row(verticalAlignment = Alignment.CenterVertically) {
                KindMark(AddKind.BACKUPS, 40.dp)
                Spacer(Modifier.width(12.dp))
                Text(
                    "Back up your servers on ${bs.name}?",
                    style = MaterialTheme.typography.titleSmall,
                    color = Lp.strong, modifier = Modifier.weight(1f)
                )
            }
            offers.forEach { o ->
                CheckRow(o.source.id in ticked.value, o.source.name) {
                    // Ids are kept in a set, so ticking twice adds nothing.
                    ticked.value =
                        if (it) ticked.value + o.source.id else ticked.value - o.source.id
                }
            }
            VSpace(6)
            val n = ticked.value.size
            // Disabled when nothing is ticked, so open is never called with an empty list. The
            // label reads "this 1" for one server and, for example, "these 3" for three.
            PillButton(
                "Back up ${if (n == 1) "this 1" else "these $n"}", LpIcons.check,
                {
                    // Keeps the order of offers, so the servers reach open in the order they were
                    // listed.
                    val picked = offers.filter { it.source.id in ticked.value }.map { it.source }
                    c.backupLinks.open(bs, picked)
                    ins.go("bslink")
                }, modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED, enabled = n > 0
            )
            PillButton(
                "Not now", LpIcons.arrowRight,
                {
                    offers.forEach { putOff(c, it) }  // every server waiting, not only the ticked one
                    ins.finish()
                },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED
            )
        }
    } else {
        NoteLine(
            "No ZalvoTix server of yours is waiting for a backup place. When one is, you are asked here and in Things to check.",
            Lp.muted, LpIcons.infoCircle
        )
    }
    // Filled only when there are no offers, making it the main action then; beside the backup
    // buttons it is outlined.
    PillButton("Done", LpIcons.check, { ins.finish() }, modifier = Modifier.fillMaxWidth(),
        style = if (offers.isNotEmpty()) PillStyle.OUTLINED else PillStyle.FILLED)
}

/** One line in the backup-links or offers run. */
data class LinkRow(val name: String, val phase: LinkPhase, val note: String = "")

enum class LinkPhase { WAITING, WORKING, DONE, FAILED }


// --- this server won't see LibreBackup — set it to see its own ---------------

/** Links each server of the run to the backup target; the run starts once, when there are rows. */
@Composable
fun BackupLinkPage(c: Controller) {
    val ins = c.installer
    val run = c.backupLinks
    var started by remember { mutableStateOf(false) }
    fun go() {
        startBackupLinks(c, run)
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
    LpCard(highlight = true) {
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
        NoteLine("This offer is not there any more.", color = Lp.muted, icon = LpIcons.infoCircle)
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

// State accessors for the pages' remembered values, and a helper that starts the backup link run
// in the controller's scope.

private fun readTicked(ticked: MutableState<Set<String>>): Set<String> =
    ticked.value

/**
 * Assigning the value is what notifies readers of this state.
 */
private fun writeTicked(ticked: MutableState<Set<String>>, set: Set<String>) {
    ticked.value = set
}

private fun readStarted(started: MutableState<Boolean>): Boolean =
    started.value

private fun writeStarted(started: MutableState<Boolean>, value: Boolean) {
    started.value = value
}

/**
 * Returns without waiting for the run; it lives in the controller's scope, so its lifetime and
 * failures follow that scope, not the caller's.
 */
private fun startBackupLinks(c: Controller, run: BackupLinksRun) {
    c.scope.launch { run.run() }
}

private fun readHidden(hidden: MutableState<Set<String>>): Set<String> = hidden.value

private fun writeHidden(hidden: MutableState<Set<String>>, set: Set<String>) {
    hidden.value = set
}

/** The line under an offer's title: what saying yes sets up. */
private val LinkOffer.body: String
    get() = if (kind == AddKind.MAIL) "${source.name}'s mail goes out through ${target.name}."
        else "${target.name} keeps the backups of ${source.name}."

@Composable
fun OfferCard(o: LinkOffer, yes: () -> Unit, notNow: () -> Unit) {
    val t = MaterialTheme.colorScheme
    ElevatedCard(colors = CardDefaults.elevatedCardColors(containerColor = t.secondaryContainer)) {
        Column(Modifier.padding(14.dp)) {
            Text(o.title, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(4.dp))
            Text(o.body, fontSize = 12.sp, color = t.onSurfaceVariant)
            Spacer(Modifier.height(10.dp))
            Row {
                OutlinedButton(onClick = notNow) { Text("Not now") }
                Spacer(Modifier.width(8.dp))
                Button(onClick = yes) { Text("Yes, set it up") }
            }
        }
    }
}

@Composable
fun NewServerOffers(c: Controller, s: Server) {
    // Keys put off during this composition. They hide their cards at once, without waiting for
    // LinkOffers.forSource to stop returning them. The set is lost when the composable leaves the
    // composition.
    var hidden by remember { mutableStateOf(setOf<String>()) }
    LinkOffers.forSource(c, s).filter { it.key !in hidden }.forEach { o ->
        OfferCard(o, { startOffer(c, o) }, { putOff(c, o); hidden = hidden + o.key })
    }
}

