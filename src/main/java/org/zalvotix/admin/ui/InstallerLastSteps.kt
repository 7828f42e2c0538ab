/*
 * Draws the installer's last screens for one subject server: where its backups are kept off-site,
 * how devices reach it through a relay, installing a backup server, and pairing the subject with
 * it. Each page reads the subject and its StepCtx from the controller's installer, asks a step's
 * detect for its status, and draws either a finished card or the choices. Actions either run a
 * StepChoice through an actor from rememberActor, or launch work in the controller's scope, and
 * success ends in installer.advance(). State shared across pages and recompositions lives in the
 * hubs (c.offsite, c.connect, c.backupLink, c.wizard), while per-screen input is held with
 * remember. OffsitePage switches views on hub.open: null shows the option list, "mine" and "own"
 * show the two follow-up forms.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.ConnectHub
import org.zalvotix.admin.app.ConnectKind
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Exposure
import org.zalvotix.admin.app.LinkStep
import org.zalvotix.admin.app.OffsiteHub
import org.zalvotix.admin.app.OffsiteKind
import org.zalvotix.admin.app.OffsiteOption
import org.zalvotix.admin.app.Phase
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.BackupServerInstallStep
import org.zalvotix.admin.install.BackupsStep
import org.zalvotix.admin.install.ConnectStep
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.Server

/** @return pair(server, ctx) for the installer's subject server, or null if none. */
@Composable
private fun subjectCtx(c: Controller): Pair<Server, StepCtx>? {
    // With no subject server this returns null, and every page that calls it returns at once and
    // draws nothing; otherwise the server is paired with the context built for it by ctxFor.
    val sc = c.installer.subject() ?: return null
    return sc to c.installer.ctxFor(sc)
}

/**
 * A card of numbered manual steps: the index is shifted by one, so a list of three lines shows as
 * "1. …", "2. …" and "3. …", each with a check icon.
 */
@Composable
private fun HandSteps(title: String, lines: List<String>) {
    LpCard {
        CardTitle(LpIcons.list, title, null)
        VSpace(10)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            lines.forEachIndexed { i, l ->
                IconRow(LpIcons.check, Lp.cyan, "${i + 1}. $l")
            }
        }
    }
}

// The OffsitePage screen lets the user choose where the backups are kept and carries out
// the chosen option.
@Composable
fun OffsitePage(c: Controller) {
    // Destructures the server and its context; with no subject the page is empty.
    val (s, x) = subjectCtx(c) ?: return
    val ins = c.installer
    val hub = c.offsite
    val a = rememberActor(c)
    // The backup step's status is computed on every recomposition, so the page changes to the
    // finished card as soon as detect reports Done.
    val st = BackupsStep.detect(x)

    val opts = hub.options(s)
    // Id of the machine picked in the "own" view; an empty string means none is picked and the
    // manual steps are shown instead. It lives only as long as this composable stays in the
    // composition.
    val own = remember { mutableStateOf("") }

    val managed = hub.mine(s)
    // Keyed on the subject's id, so each managed backup server is polled once when the page opens
    // and again only if the subject changes.
    LaunchedEffect(s.id) { for (m in managed) c.backupServers.poll(m) }
    // Keeps hub.picked pointing at a managed server: if it is blank or names a server no longer in
    // the list, it becomes the first one's id, or "" when there are none. For example, picked "b2"
    // with managed [b1, b3] becomes "b1". This runs during composition, so the radio list below
    // always has a valid selection when it can.
    if (hub.picked.isBlank() || managed.none { it.id == hub.picked })
        hub.picked = managed.firstOrNull()?.id ?: ""

    // Once the step is done, only the finished card and footer are drawn; the note falls back to a
    // fixed title when blank.
    if (st is StepStatus.Done) {
        LpCard(highlight = true) {
            CardTitle(
                LpIcons.checkCircle,
                st.note.takeIf { it.isNotBlank() } ?: "Backed up remotely",
                null,
            )
        }
        // Clearing hub.open before advancing means the page starts again at the option list if it
        // is opened later.
        StepFooter(c, BackupsStep, x, "Next", skipSolid = true) { hub.open = null; ins.advance() }
        return
    }

    // The option list. Use-mine is always clickable and Not-now always skips the step, the hosted
    // service card has no action at all, and the buy and own-server cards are clickable only when
    // their kind is among the enabled options.
    if (hub.open == null) {
        // Kinds of the enabled options, used only to decide whether the buy and own-server cards
        // get a click action.
        val on = opts.filter { it.enabled }.map { it.kind }.toSet()
        TopicGroup(null,
            listOfNotNull(
                offsitePageBlock(OffsiteKind.USE_MINE, "Use a LibreBackup", "One you already have.",
                    LpIcons.server, TopicArt.backup,
                    "Pick a LibreBackup this app manages and it connects to " + s.name + " by itself. " +
                        "One the app can't sign in to gets the steps to do by hand.",
                    listOfNotNull(if (managed.isNotEmpty()) "Fully automatic" to Lp.cyan else null)) {
                    // Switches to the "mine" view on the next composition; the "Fully automatic"
                    // pill above appears only when there are managed servers.
                    hub.open = "mine"
                },
                offsitePageBlock(OffsiteKind.LP_CONNECT, "LibreConnect",
                    offsitePageNote(opts, OffsiteKind.LP_CONNECT),
                    LpIcons.globe, TopicArt.globe,
                    "LibreConnect is our paid hosted service. Paying for it supports ZalvoTix, " +
                        "but it is never required: everything works without it. It isn't open yet.",
                    listOf("Paid" to Lp.amber, "Coming soon" to Lp.muted),
                    null),
                offsitePageBlock(OffsiteKind.MAKE_NEW, "Buy a LibreBackup",
                    offsitePageNote(opts, OffsiteKind.MAKE_NEW),
                    LpIcons.plus, TopicArt.cloud,
                    "Rents a small server at a hosting company you pick, installs the LibreBackup " +
                        "on it and pairs it. You see the price and confirm it first.",
                    go = if (OffsiteKind.MAKE_NEW in on) ({ ins.openBackupServerPath() }) else null),
                offsitePageBlock(OffsiteKind.OWN_SERVER, "Set it up myself",
                    offsitePageNote(opts, OffsiteKind.OWN_SERVER),
                    LpIcons.terminal, TopicArt.server,
                    "Put the free LibreBackup on a server or home computer you already have. " +
                        "The app installs it for you when it can log in to that machine.",
                    go = if (OffsiteKind.OWN_SERVER in on) ({ hub.open = "own" }) else null),
                offsitePageBlock(OffsiteKind.NOT_NOW, "Not now",
                    offsitePageNote(opts, OffsiteKind.NOT_NOW),
                    LpIcons.skip, TopicArt.vault,
                    "Backups stay on " + s.name + ". Remote backups stay on its setup list until you do them.",
                    go = { skipStep(c, BackupsStep, x) }),
            ))
        ErrorLine(a)
        return
    }

    // Pair with a managed backup server, or, when there are none, enter an address and get the
    // manual steps.
    if (hub.open == "mine") {
        if (managed.isNotEmpty()) {
            LpCard {
                CardTitle(LpIcons.server, "Pick a LibreBackup", null)
                VSpace(6)
                for (m in managed)
                    // Shows the host as subtitle, falling back to a fixed label when it is blank.
                    RadioRow(hub.picked == m.id, m.name, m.host.ifBlank { "LibreBackup" }, m) {
                        hub.picked = m.id
                    }
                VSpace(6)
                // Name of the picked server for the note, with a generic fallback if the id
                // matches none.
                val who = managed.firstOrNull { it.id == hub.picked }?.name ?: "the LibreBackup"
                NoteLine(
                    "${s.name} makes a one-time code and $who connects to it. Nothing is typed.",
                    Lp.cyan, LpIcons.infoCircle,
                )
            }
        } else {
            LpCard {
                CardTitle(LpIcons.link, "Its address", null)
                VSpace(8)
                // Input is trimmed on every change; the error appears only for a non-blank address
                // that addressOk rejects, so an empty field shows no error.
                LpField(
                    label = "Address",
                    value = hub.address,
                    onChange = { hub.address = it.trim() },
                    placeholder = "backups.example.org",
                    error = hub.address.takeIf { it.isNotBlank() && !hub.addressOk(it) }
                        ?.let { "Letters, digits, dots and dashes only." },
                )
            }
            // The manual steps need a valid address, since they are built from it.
            if (hub.addressOk(hub.address))
                HandSteps("Do this by hand", hub.manualSteps(s, hub.address))
        }
        ErrorLine(a)
        // Null when nothing managed matches hub.picked, in which case the button label falls back
        // to "it".
        val target = if (managed.isNotEmpty()) managed.firstOrNull { it.id == hub.picked } else null
        // With managed servers the button needs a pick; without them it is a plain Next. It stays
        // busy while either the actor or the hub is working.
        StepFooter(c, BackupsStep, x,
            if (managed.isNotEmpty()) "Add to ${target?.name ?: "it"}" else "Next",
            LpIcons.link,
            enabled = managed.isEmpty() || hub.picked.isNotBlank(),
            busy = a.busy || hub.working,
        ) {
            // Without managed servers nothing is run: the view closes and the installer moves on.
            // Otherwise the "use" choice is run with the picked server's id, and on Ok the view
            // closes and the installer advances.
            if (managed.isEmpty()) { hub.open = null; ins.advance() }
            else a.run(BackupsStep, x,
                StepChoice("use", "Pair", values = mapOf("server" to hub.picked)),
            ) { offsitePageAdvance(hub, ins, it) }
        }
        return
    }

    // Install the backup server app on a machine chosen from the hub's list, or follow the manual
    // steps for another one.
    if (hub.open == "own") {
        val ours = hub.hostsForOwn(s)
        if (ours.isNotEmpty()) {
            LpCard {
                CardTitle(LpIcons.server, "Put it on", null)
                VSpace(6)
                for (m in ours)
                    RadioRow(own.value == m.id, m.name, m.host.ifBlank { "Server" }, m) {
                        // Tapping the selected row again clears the pick, so "m1" tapped twice
                        // goes back to "" and the manual steps return.
                        own.value = if (own.value == m.id) "" else m.id
                    }
                VSpace(6)
                NoteLine("Or pick none and do it by hand on another machine.", Lp.muted, LpIcons.infoCircle)
            }
        }
        // Manual steps are shown only while no machine is picked.
        if (own.value.isBlank()) HandSteps("Do this by hand", hub.ownSteps(s))
        // The target is looked up in all of the controller's servers, and it only changes the
        // footer label; offsitePickServer does the same lookup.
        val target = c.servers.firstOrNull { it.id == own.value }
        StepFooter(c, BackupsStep, x,
            if (target != null) "Install it on " + target.name else "Done, use it",
            LpIcons.link,
            busy = a.busy || hub.working,
        ) { offsitePickServer(c, hub, ins, own.value) }
    }
}

/**
 * The relay step: it detects how the server is exposed, suggests a kind, and lets the user pick a
 * relay or none, entering a relay address and join code where needed.
 */
@Composable
fun ConnectPage(c: Controller) {
    val (s, x) = subjectCtx(c) ?: return
    val ins = c.installer
    val hub = c.connect
    val a = rememberActor(c)
    val kind = remember { mutableStateOf<ConnectKind?>(null) }     // null -> suggested on load
    // False until detection below has finished; it drives the "Looking at…" note.
    val checked = remember { mutableStateOf(false) }

    // Find out how the server is exposed, then preselect the suggested kind.
    LaunchedEffect(s.id) {
        // Reuses an exposure already cached in the hub for this server and detects only when none
        // is stored, then refreshes the connection status.
        val det = hub.exposure[s.id] ?: hub.detect(s)
        hub.status(s)
        // The suggestion is applied only while the user has chosen nothing, so a choice made
        // before detection finishes is kept.
        if (kind.value == null) kind.value = hub.suggest(det)
        checked.value = true
    }

    // Read from the hub's map on each composition; it is null until detection has stored a value,
    // and the "Suggested" tags are absent until then.
    val exposure = hub.exposure[s.id]
    val done = ConnectStep.detect(x)
    val suggested = exposure?.let { hub.suggest(it) }

    // The card is highlighted while the step still has to be done.
    LpCard(Modifier, done is StepStatus.ToDo) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFF3AA0FF), Color(0xFF6B5CFF)))),
                contentAlignment = Alignment.Center,
            ) {
                Icon(LpIcons.link, null, Modifier.size(24.dp), tint = Color.White)
            }
            Column(Modifier.weight(1f)) {
                Text("LibreConnect", color = Lp.strong, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text("Reach this server from anywhere", color = Lp.muted, fontSize = 13.sp)
            }
            InfoButton("Reach it from anywhere", ConnectStep.explain(x).info)
        }
        VSpace(10)
        Text(
            "A relay lets your phone and laptop reach a server behind a router.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    // Three states: detection pending, a known exposure (cyan info when behind a router, green
    // check otherwise), or nothing when detection gave no stored value.
    if (!checked.value) {
        NoteLine("Looking at where ${s.name} sits…", Lp.cyan, LpIcons.clock)
    } else if (exposure != null) {
        NoteLine(
            hub.line(exposure),
            if (exposure == Exposure.BEHIND_ROUTER) Lp.cyan else Lp.green,
            if (exposure == Exposure.BEHIND_ROUTER) LpIcons.infoCircle else LpIcons.checkCircle,
        )
    }

    // A relay that is on shows its finished card with Next and Turn it off; when the chosen value
    // is "none" the page falls through to the choices, so a relay can still be turned on.
    if (done is StepStatus.Done && x.chosen("connect") != "none") {
        LpCard(Modifier, true) {
            CardTitle(LpIcons.checkCircle, "Reachable from anywhere", done.note)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PillButton("Next", LpIcons.arrowRight, { ins.advance() }, Modifier.weight(1f), PillStyle.FILLED)
            PillButton(
                "Turn it off", LpIcons.power,
                { a.run(ConnectStep, x, StepChoice("off", "Off")) },
                Modifier.weight(1f), PillStyle.OUTLINED, busy = a.busy,
            )
        }
        ErrorLine(a)
        return
    }

    // The subject's known relay servers; each can make a join code itself.
    val mine = hub.relays(s)
    val uri = LocalUriHandler.current
    // Typed relay address and join code for the own-relay form; both are trimmed on input.
    val relay = remember { mutableStateOf("") }
    val joinCode = remember { mutableStateOf("") }
    val pick = remember { mutableStateOf("") }                     // a known relay, by server id

    // Only the first and third blocks set the kind. The middle one opens the hosted service's page
    // in a browser inside runCatching, so any exception from opening it is swallowed. In the shown
    // code, kind becomes LP_RELAY only when hub.suggest returns it.
    TopicGroup(
        null,
        listOf<@Composable (Modifier) -> Unit>(
            { m ->
                TopicBlock(
                    "Use my own relay",
                    "A LibreConnect relay you run.",
                    LpIcons.server,
                    m,
                    { kind.value = ConnectKind.OWN_RELAY },
                    TopicArt.server,
                    body = "Install the free LibreConnect relay app on a server with a public address, then enter its address. When " +
                        "the app manages that server it makes the join code itself.",
                    tags = listOfNotNull(
                        "Chosen".takeIf { kind.value == ConnectKind.OWN_RELAY }?.to(Lp.green),
                        "Suggested".takeIf { suggested == ConnectKind.OWN_RELAY }?.to(Lp.cyan),
                    ),
                )
            },
            { m ->
                TopicBlock(
                    "LibreConnect",
                    "Our hosted relay. Paid, and it supports ZalvoTix.",
                    LpIcons.globe,
                    m,
                    { runCatching { uri.openUri("https://relay.service.example/") } },
                    TopicArt.globe,
                    body = "LibreConnect is our paid hosted service. Paying for it supports ZalvoTix, but it is never required: " +
                        "your own relay does the same job.",
                    tags = listOf("Paid" to Lp.amber, "Get a code" to Color(0xFF8B5CFF)),
                )
            },
            { m ->
                TopicBlock(
                    "Not needed",
                    "The server has a public address.",
                    LpIcons.checkCircle,
                    m,
                    { kind.value = ConnectKind.NOT_NEEDED },
                    TopicArt.plug,
                    body = "Devices reach it directly at its address. You can turn a relay on later from its Setup page.",
                    tags = listOfNotNull(
                        "Chosen".takeIf { kind.value == ConnectKind.NOT_NEEDED }?.to(Lp.green),
                        "Suggested".takeIf { suggested == ConnectKind.NOT_NEEDED }?.to(Lp.cyan),
                    ),
                )
            },
        ),
    )
    ErrorLine(a)
    // How the last turning on went.
    if (hub.message.isNotBlank() && !hub.working) NoteLine(hub.message, Lp.amber, LpIcons.warn)

    // Extra fields depend on the kind; NOT_NEEDED and null add nothing.
    when (kind.value) {
        ConnectKind.LP_RELAY -> LpCard {
            CardTitle(LpIcons.lock, "Join code", "For relay.service.example")
            VSpace(8)
            // The code field is masked; the error shows only for a non-blank code that codeOk
            // rejects.
            LpField(
                label = "", value = joinCode.value, onChange = { joinCode.value = it.trim() },
                secret = true, placeholder = "lpc1-…",
                error = joinCode.value.takeIf { it.isNotBlank() && !hub.codeOk(it) }?.let { "That isn't a join code." },
            )
        }

        ConnectKind.OWN_RELAY -> LpCard {
            CardTitle(LpIcons.server, "Your relay", null)
            VSpace(6)
            // Known relay servers are offered first; picking one replaces typing an address and
            // code.
            if (mine.isNotEmpty()) {
                mine.forEach { r ->
                    RadioRow(pick.value == r.id, r.name, "The app makes the join code on it", r) {
                        // Tapping the picked relay again clears the pick; any pick also empties
                        // the typed address so the two inputs never both apply.
                        pick.value = if (pick.value == r.id) "" else r.id
                        relay.value = ""
                    }
                }
                VSpace(4)
            }
            // The manual address and code fields appear only while no relay server is picked.
            if (pick.value.isBlank()) {
                LpField(
                    label = "Relay address", value = relay.value,
                    onChange = { relay.value = it.trim() },
                    placeholder = "connect.example.org",
                    error = relay.value.takeIf { it.isNotBlank() && !hub.relayOk(it) }?.let { "A host name, with an optional :port." },
                )
                VSpace(8)
                LpField(
                    label = "Join code", value = joinCode.value, onChange = { joinCode.value = it.trim() },
                    secret = true, placeholder = "lpc1-…",
                    error = joinCode.value.takeIf { it.isNotBlank() && !hub.codeOk(it) }?.let { "That isn't a join code." },
                )
            }
        }

        else -> Unit
    }

    // Whether the footer is enabled. For OWN_RELAY a picked relay is enough; with no pick, both
    // fields must pass, so "connect.example.org" with an empty code stays disabled. NOT_NEEDED is
    // always allowed and no choice never is.
    val canNext = when (kind.value) {
        ConnectKind.LP_RELAY -> hub.codeOk(joinCode.value)
        ConnectKind.OWN_RELAY -> pick.value.isNotBlank() || (hub.relayOk(relay.value) && hub.codeOk(joinCode.value))
        ConnectKind.NOT_NEEDED -> true
        null -> false
    }
    val nextLabel = when (kind.value) {
        null -> "Choose one"
        ConnectKind.NOT_NEEDED -> "Keep it off"
        else -> "Turn it on"
    }
    val busy = a.busy || hub.working
    // The footer hands every piece of page state to connectChoose, which picks the path by kind.
    StepFooter(
        c, ConnectStep, x, nextLabel,
        if (kind.value == ConnectKind.NOT_NEEDED) LpIcons.check else LpIcons.globe,
        canNext, busy,
    ) { connectChoose(a, x, c, kind.value, ins, joinCode, mine, hub, s, relay, pick) }
}

// Turns LibreConnect on for [s] through the Connect step, with [relay] and [code] as the choice's
// values, and moves on once it is on. A failure is left in the hub's message.
private fun ConnectHub.connect(s: Server, kind: ConnectKind, relay: String, code: String, choice: StepChoice, ins: Installer) {
    // Runs in the controller's scope, so it continues after the page leaves composition.
    ins.c.scope.launch {
        // The choice id sent is "lp" only for LP_RELAY and "own" for every other kind, replacing
        // whatever id the caller's choice had.
        val id = if (kind == ConnectKind.LP_RELAY) "lp" else "own"
        // The choice's values are replaced with exactly the relay and code, and the progress
        // callback does nothing.
        val r = ConnectStep.act(ins.ctxFor(s), choice.copy(id = id, values = mapOf("relay" to relay, "code" to code))) { }
        // Ok moves the installer on and Failed stores its message for ConnectPage to show; any
        // other result is ignored.
        when (r) {
            is ActResult.Ok -> ins.advance()
            is ActResult.Failed -> message = r.message
            else -> Unit
        }
    }
}

// Asks one of your own relay servers for a join code for [s], then connects [s] through it. When
// the code names no relay, the relay server's own address is used.
private fun ConnectHub.connectMine(s: Server, relay: Server, choice: StepChoice, ins: Installer) {
    ins.c.scope.launch {
        // If no code comes back, the coroutine ends here and nothing is connected.
        val code = codeFrom(relay, s) ?: return@launch
        // For example, a code containing '@' is sent with an empty relay, and one without it is
        // sent with the relay server's host. connect starts its own coroutine, so this one ends
        // right after.
        connect(s, ConnectKind.OWN_RELAY, if ('@' in code) "" else relay.host, code, choice, ins)
    }
}

// The head of an install step: its title and status, the question and what it does, and its info.
@Composable
internal fun StepHeadCard(step: InstallStep, x: StepCtx, st: StepStatus) {
    // The explanation is built once per composition and used for the info popup, the question and
    // the body.
    val ex = step.explain(x)
    LpCard {
        // The title depends on the status, whose label is the subtitle; the trailing lambda draws
        // the info content.
        CardTitle(LpIcons.infoCircle, step.titleFor(x, st), st.label) {
            StepHeadCardInfo(ex.info, ex, step)
        }
        VSpace(8)
        Text(ex.question, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
        Text(ex.body, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
    }
}

// Draws the install page for the backup server, with its status card and footer.

@Composable
fun BsInstallPage(c: Controller) {
    val ins = c.installer
    val w = c.wizard
    // The context comes from ins.ctx() rather than from a subject, so its serverId is what decides
    // whether the wizard's install belongs to this page.
    val x = ins.ctx()
    val a = rememberActor(c)

    val st = BackupServerInstallStep.detect(x)
    // Wizard phases count only when the wizard's install is for this context's server; otherwise
    // only detect decides.
    val mine = w.serverId == x.serverId
    // The order matters: a running or waiting install wins, then a finished one (from the wizard
    // or from detect), and anything else shows the install button.
    when {
        mine && (w.installPhase == Phase.RUNNING || w.installPhase == Phase.NEEDS_INPUT) -> {
            LpCard(highlight = true) {
                CardTitle(
                    LpIcons.clock, "Installing the LibreBackup", "This takes a few minutes",
                )
                VSpace(12)
                // Lists the wizard's install steps with the current position.
                StepList(w.installSteps, w.installAt, false)
                // Offers to open the latest tab with the install's output.
                ShowTerminalButton(c)
            }
        }
        (mine && w.installPhase == Phase.DONE) || st is StepStatus.Done -> {
            LpCard(highlight = true) {
                CardTitle(
                    LpIcons.CheckShield, "The BackupServer is installed",
                    "It runs as its own service, under its own user — and on its own.",
                )
                VSpace(10)
                Text(
                    "It holds nothing until its owner signs in and turns on backups.",
                    color = Lp.Ink,
                )
            }
            // Next is always enabled here and only advances the installer.
            StepFooter(c, BackupServerInstallStep, x, "Next", enabled = true, onNext = { ins.advance() })
        }
        else -> {
            StepHeadCard(BackupServerInstallStep, x, st)
            // The failure message is shown only for this server's install, alongside a button for
            // its output.
            if (mine && w.installPhase == Phase.FAILED) {
                NoteLine(w.installMessage, Lp.Red, LpIcons.warn)
                // The failed install's output stays on its tab.
                ShowTerminalButton(c)
            }
            ErrorLine(a)
            // Starts the install through the actor's "install" choice; the wizard's phase then
            // moves the page into the running card.
            StepFooter(
                c, BackupServerInstallStep, x,
                "Install it", LpIcons.download,
                busy = a.busy,
                enabled = true,
                onNext = { a.run(BackupServerInstallStep, x, StepChoice("install", "Install")) },
            )
        }
    }
}

// Draws the "pair backup server" step: it starts the pairing once, shows its progress as a
// list of link steps, and offers the buttons that follow from the outcome.
@Composable
fun BsPairPage(c: Controller) {
    val ins = c.installer
    val hub = c.offsite
    // The subject is the server being added; the backup server is the one the wizard holds.
    val lp = ins.subject()
    val bs = c.wizard.server
    // Message from the last pairing attempt; an empty string means no error.
    val error = remember { mutableStateOf("") }
    // Guards the automatic start: if the effect restarts because the backup server's id changes,
    // started is already true, so pairing runs on its own only once and later runs come from Try
    // again.
    val started = remember { mutableStateOf(false) }
    val link = c.backupLink

    // Start the pairing pass only once.
    LaunchedEffect(bs?.id) {
        if (!started.value && lp != null && bs != null) {
            started.value = true
            // Waits 50 ms before pairing starts.
            delay2()
            bsPairGo(lp, bs, c, hub, error)
        }
    }

    // This check comes after the effect so the effect is always part of the composition; with
    // either server missing only a warning is shown.
    if (lp == null || bs == null) {
        NoteLine("There is no server to add yet.", Lp.amber, LpIcons.warn)
        return
    }

    LpCard(Modifier, true) {
        CardTitle(
            LpIcons.link, "Adding ${lp.name} to ${bs.name}", null,
        )
        Text("This links the server's library to its off-site backups so they can be restored after a disaster. The two broadcasts are signed and time-limited, and only ever cover the pair this subject and target.",
            style = MaterialTheme.typography.bodySmall, color = Lp.muted)
        VSpace(10)
        // Before any link step exists, the text shows whether the hub is already working.
        if (link.steps.isEmpty()) {
            Text(if (hub.working) "Looking at both servers…" else "Ready to add it.", style = MaterialTheme.typography.bodyMedium)
        }
        link.steps.forEachIndexed { i, s ->
            if (i > 0) VSpace(8)
            Row(verticalAlignment = Alignment.Top) {
                // Dot colour by state; WAITING and any other state are drawn faint.
                val dot = when (s.state) {
                    LinkStep.State.DONE -> Lp.green
                    LinkStep.State.FAILED -> Lp.red
                    LinkStep.State.WORKING -> Lp.cyan
                    else -> Lp.faint
                }
                // The warning icon is used only for FAILED; every other state uses the check icon
                // in its colour.
                Icon(if (s.state == LinkStep.State.FAILED) LpIcons.warn else LpIcons.checkCircle, null, tint = dot, modifier = Modifier.size(18.dp).padding(top = 2.dp))
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(s.title, style = MaterialTheme.typography.bodyMedium)
                    if (s.note.isNotBlank()) Text(s.note, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
                }
            }
        }
    }
    if (error.value.isNotBlank()) NoteLine(error.value, Lp.amber, LpIcons.warn)

    // If the subject already has a backup source, pairing counts as finished whatever the steps
    // show.
    val backupsAdded = c.backupServers.sourceFor(lp) != null
    // Otherwise every step must have settled without failure and no error may be stored; steps
    // [DONE, WORKING] are not finished, and neither is an empty list.
    val finished = backupsAdded || (link.steps.isNotEmpty()
        && link.steps.none { it.state == LinkStep.State.FAILED || it.state == LinkStep.State.WAITING || it.state == LinkStep.State.WORKING }
        && error.value.isBlank())

    // Finished shows Next; unfinished and idle shows retry and later; while the hub works no
    // button is shown.
    if (finished) {
        PillButton("Next", LpIcons.arrowRight, { ins.advance() }, modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
    } else if (!hub.working) {
        // Retry clears or sets the error from a new pass; it does not touch the started flag.
        PillButton("Try again", LpIcons.refresh,
            { bsPairGo(lp, bs, c, hub, error) }, modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
        PillButton("Do this later", LpIcons.skip, { ins.advance() },
            modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
        NoteLine("The LibreBackup is ordered and installed. Off-site backups stay on ${lp.name}'s setup list until they are added.",
            Lp.muted, LpIcons.infoCircle)
    }
}

private suspend fun delay2() { delay(50) }

// One offsite option card; pills defaults to none.
private fun offsitePageBlock(kind: OffsiteKind, title: String, line: String,
    icon: ImageVector, art: ImageVector, info: String,
    pills: List<Pair<String, Color>> = emptyList(), go: (() -> Unit)?): (@Composable (Modifier) -> Unit) = { m ->
    TopicBlock(title, line, icon, m, onClick = go, art = art, tags = pills, body = info)
}
/**
 * The enabled option's note for a kind, or "" when the hub offers no option of that kind.
 */
private fun offsitePageNote(opts: List<OffsiteOption>, k: OffsiteKind) = opts.firstOrNull { it.kind == k }?.note ?: ""
/**
 * Closes the view so the offsite page starts from its list next time, then advances.
 */
private fun offsitePageAdvance(hub: OffsiteHub, ins: Installer, ok: ActResult.Ok) { hub.open = null; ins.advance() }
/**
 * A server with id [own] opens the backup-server install path on it; an empty or unknown id goes
 * back to the "mine" view instead.
 */
private fun offsitePickServer(c: Controller, hub: OffsiteHub, ins: Installer, own: String) {
    val on = c.servers.firstOrNull { it.id == own }
    if (on != null) { hub.open = null; ins.openBackupServerOn(on) } else hub.open = "mine"
}
private fun connectAdvance(ins: Installer, ok: ActResult.Ok) { ins.advance() }
/**
 * Dispatches the footer's action by kind: the relay and none choices run through the actor and
 * advance on Ok, and the own-relay path runs in the controller's scope through the hub.
 */
private fun connectChoose(a: Actor, x: StepCtx, c: Controller, kind: ConnectKind?,
    ins: Installer, code: MutableState<String>, mine: List<Server>, hub: ConnectHub,
    s: Server, relay: MutableState<String>, viaServer: MutableState<String>) {
    when (kind) {
        // Only the join code is sent for this kind.
        ConnectKind.LP_RELAY -> a.run(ConnectStep, x,
            StepChoice("lp", "Relay", values = mapOf("code" to code.value))) {
            connectAdvance(ins, it) }
        ConnectKind.OWN_RELAY -> c.scope.launch { connectOwnRelay(mine, hub, s, a, x, code, relay, viaServer, ins) }
        // Runs the "none" choice, which ConnectPage later treats as done but not on.
        ConnectKind.NOT_NEEDED -> a.run(ConnectStep, x, StepChoice("none", "Not needed")) {
            connectAdvance(ins, it) }
        // Nothing happens without a kind; the footer is disabled then anyway.
        null -> {}
    }
}
// Connects [s] through your own relay, as ConnectPage's footer does: through the relay server
// picked by id in [viaServer] when it is one of [mine], else through the typed [relay] address and
// join [code]. The hub moves the installer on once it is on.
@Suppress("UNUSED_PARAMETER")
private fun connectOwnRelay(mine: List<Server>, hub: ConnectHub, s: Server, a: Actor, x: StepCtx,
    code: MutableState<String>, relay: MutableState<String>, viaServer: MutableState<String>, ins: Installer) {
    // A blank id, or one that matches no known relay, gives null, and the typed address and code
    // are used instead.
    val known = if (viaServer.value.isBlank()) null else mine.firstOrNull { it.id == viaServer.value }
    if (known != null) hub.connectMine(s, known, StepChoice(ConnectKind.OWN_RELAY.name, "Your relay"), ins)
    else hub.connect(s, ConnectKind.OWN_RELAY, relay.value, code.value, StepChoice(ConnectKind.OWN_RELAY.name, "Your relay"), ins)
}
/**
 * Does nothing unless both servers are present; a null result from pair becomes "", which
 * BsPairPage reads as success.
 */
private fun bsPairGo(lp: Server?, bs: Server?, c: Controller, hub: OffsiteHub, error: MutableState<String>) {
    if (lp != null && bs != null) c.scope.launch { error.value = hub.pair(lp, bs).orEmpty() }
}
