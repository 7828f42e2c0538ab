package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.install.DnsRecordsStep
import org.zalvotix.admin.install.HardenStep
import org.zalvotix.admin.install.RecordGroup
import org.zalvotix.admin.install.RootLogin
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.WebAddressState
import org.zalvotix.admin.install.WebAddresses
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.status.SshMode

/**
 * Shows the actor's error as a note, its progress text while it is busy, or nothing.
 */
@Composable
fun ErrorCard(a: Actor) {
    // Being busy with blank progress text shows nothing at all.
    a.error?.let {
        PageBlock { NoteLine(it, Lp.red, LpIcons.warn) }
    } ?: if (a.busy && a.progress.isNotBlank()) PageLoading(a.progress)
    else Unit
}

// The SaferLoginsPage screen: checks how a server's logins work and offers to turn
// password logins off.
@Composable
fun SaferLoginsPage(c: Controller, ctx: StepCtx? = null) {
    val x = ctx ?: c.installer.ctx()
    val a = rememberActor(c)
    val keyA = rememberActor(c)
    // With no server in the step context the page renders nothing at all.
    val s: Server = x.server ?: return

    val inv = c.adopt.inventory[s.id]
    val scan = c.adopt.scan[s.id]

    // Scan the server once when nothing is known about it yet.
    val checking = remember(s.id) { mutableStateOf(false) }
    LaunchedEffect(s.id) {
        // Inventory is read again here, not from the captured value, so a result that arrives
        // before the effect starts prevents a second scan. Keyed on the server id, this runs once
        // per server.
        if (c.adopt.inventory[s.id] == null && c.hasSsh(s)) {
            checking.value = true
            // The finally clears the spinner even when the scan throws or the effect is cancelled.
            // Otherwise the page would stay on the loading branch.
            try {
                c.adopt.scanNow(s)
            } finally {
                checking.value = false
            }
        }
    }

    // Install the read-only key by itself, once, when the step runs automatically.
    LaunchedEffect(s.id) {
        // This uses its own actor, so progress and errors from installing the key stay out of the
        // main button and ErrorCard(a).
        if (!s.readOnlyKey && c.hasSsh(s) && x.mode(HardenStep.id) == StepMode.AUTO) {
            keyA.run(HardenStep, x, StepChoice("readonly", "Install the read-only key"))
        }
    }

    // What the setting currently is; null while it is not known.
    val keyOnly: Boolean? = inv?.keyOnly

    // Only a known key-only answer, true or false, gets past this block. The other two branches
    // return, so nothing below is drawn while the setting is unknown.
    when {
        // Already key-only. Nothing to offer, only the reassurance.
        keyOnly == true -> PageState(
            LpIcons.key, "Only your devices get in",
            if (RootLogin.applies(x) && RootLogin.adminOk(x) == true) "Passwords off \u00b7 keys only \u00b7 root works" else "Passwords off \u00b7 keys only",
            Lp.green,
        )
        // Still able to log in with a password.
        keyOnly == false -> PageState(
            LpIcons.key, "Passwords can still log in",
            "Anyone on the internet can keep guessing. With keys only, just your devices get in.",
            Lp.orange,
        )
        // Not checking any more, but the scan gave no answer or there is no SSH.
        !checking.value && (scan != null || !c.hasSsh(s)) -> {
            PageState(
                LpIcons.key, "Couldn't check the logins",
                (scan?.message?.takeIf { it.isNotBlank() }
                    ?: "${s.name} didn't answer over SSH."),
                Lp.amber,
            )
            PillButton(
                "Check again", LpIcons.refresh,
                onClick = {
                    c.scope.launch {
                        checking.value = true
                        // The same try/finally pattern as the first scan, so a failed retry drops
                        // back to this branch.
                        try {
                            c.adopt.scanNow(s)
                        } finally {
                            checking.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY, enabled = c.hasSsh(s),
            )
            return
        }
        else -> {
            PageLoading("Checking how ${s.name} lets people log in\u2026")
            return
        }
    }

    // Who can log in, and what each login is for.
    val here = if (c.p.device.kind == "android") "This phone" else "This computer"
    val hereLower = here.lowercase()

    // Root is set up by itself when the step runs automatically, and again once LibreVault opens.
    val rootA = rememberActor(c)
    val rootApplies = RootLogin.applies(x)
    val keeperOpen = c.secretsAvailable
    // Keyed on keeperOpen as well, so the root setup runs again when secrets become available and
    // again whenever that flag changes.
    LaunchedEffect(s.id, keeperOpen) {
        if (rootApplies && x.mode(HardenStep.id) == StepMode.AUTO) {
            rootA.run(
                HardenStep, x,
                StepChoice("root", "Set up root", values = mapOf("auto" to "1")),
            )
        }
    }
    val keyLogin = c.sshMode[s.id] == SshMode.OK
    // Null has two meanings: root does not apply, or the answer is not known yet. The row texts
    // below treat null as "waiting for LibreVault".
    val admin: Boolean? = if (rootApplies) RootLogin.adminOk(x) else null
    val pwKept: Boolean? = if (rootApplies) RootLogin.passwordKept(x) else null

    // Whether the server key is kept in LibreVault.
    val vaultKey = keeperOpen && c.enroll.serverKey(s) != null

    PageCard(
        LpIcons.user, "How you log in",
        dev = "Each one is opened by this $hereLower's key. Everyday is the login for terminals " +
            "and files. Admin is root, the server's all-powerful login, used for updates and " +
            "settings. Checks use a key that can only look, so a check can never change anything.",
    ) {
        PageRow(
            LpIcons.check, "Everyday",
            if (keyLogin) "$here \u00b7 for terminals and files" else "No key of this $hereLower logs in yet", if (keyLogin) TileTone.GREEN else TileTone.AMBER,
            nameBody = { everydayLoginContent(s, keyLogin) },
        )
        if (rootApplies) {
            // Branch order matters. Success wins over a running attempt, and an error shows only
            // once the admin login is known to fail.
            val line = when {
                admin == true -> "$here \u00b7 for updates and settings"
                rootA.busy -> rootA.progress.ifBlank { "Trying root's login\u2026" }
                rootA.error != null && admin == false -> rootA.error!!
                else -> if (admin == null) "Opens once LibreVault is ready" else "Set up by itself"
            }
            PageRow(
                LpIcons.key, "Admin",
                line,
                tone = if (admin == true) TileTone.GREEN else if (rootA.error != null && !rootA.busy) TileTone.AMBER else TileTone.BLUE,
                tags = if (admin == true) listOf("Automatic" to Lp.green) else emptyList(),
                nameBody = { adminLoginContent(admin, rootA, x) },
            )
        }
        // The read-only key is installed by the hardening step above.
        PageRow(
            LpIcons.eye, "Checks", if (s.readOnlyKey) "Can't change anything" else if (keyA.busy) "Setting it up\u2026" else keyA.error ?: "Set up by itself when the server answers",
            tone = if (s.readOnlyKey) TileTone.GREEN else if (keyA.error != null) TileTone.AMBER else TileTone.BLUE,
            tags = if (s.readOnlyKey) listOf("Automatic" to Lp.green) else emptyList(),
            nameBody = { checksLoginContent(s, keyA, x) },
        )
    }

    // The spare way back in, if this device is lost.
    if (rootApplies) {
        PageCard(
            LpIcons.shield, "Spare way in", "If this $hereLower is lost",
            dev = "If you lose this $hereLower, another device can still get in. The server's key " +
                "in LibreVault lets a new phone or computer add its own key. The root password is " +
                "made by ZalvoTix, strong and random, and kept only in LibreVault. It works only " +
                "on your hosting company's web console: password logins over SSH stay off. Show or " +
                "copy it from the vault.",
        ) {
            PageRow(
                LpIcons.key, "Server key in LibreVault",
                "Lets a new phone or PC add its own key",
                if (vaultKey) TileTone.GREEN else TileTone.BLUE,
                nameBody = { vaultKeyContent(vaultKey) },
            )
            PageRow(
                LpIcons.lock, "Root password",
                when {
                    pwKept == true -> "Kept in LibreVault, for the hosting company's console"
                    pwKept == false && c.vaultApprovalWaiting -> "Allow ${Brand.name} in LibreVault to read it"
                    rootA.busy -> rootA.progress.ifBlank { "Making it\u2026" }
                    rootA.error != null -> rootA.error!!
                    pwKept == null -> if (c.secrets.status == SecretsStatus.LOCKED) "LibreVault is locked: unlock it" else "Checking LibreVault\u2026"
                    admin != true -> "Needs this $hereLower's root login first (above)"
                    else -> "Made by itself soon. Or press Try again"
                },
                if (pwKept == true) TileTone.GREEN else if (rootA.error != null && !rootA.busy) TileTone.AMBER else TileTone.BLUE,
                tags = if (pwKept == true) listOf("Automatic" to Lp.green) else emptyList(),
                nameBody = { rootPasswordContent(pwKept, c, rootA, x, keeperOpen, admin) },
            )
        }
        // The disk password, for an encrypted server that is not a paired member.
        val encrypted = s.unlock != null || s.paired?.diskUnlock == true || c.backupServers.encrypted(s)
        if (encrypted && s.paired?.isMember != true) {
            PageCard(
                LpIcons.lock, "Disk password", "So it can restart and unlock by itself",
            ) {
                val saved = c.savedUnlockInVault(s)
                PageRow(
                    LpIcons.key, "Disk encryption password",
                    when {
                        saved -> "Kept in LibreVault \u00b7 it unlocks by itself after a restart"
                        !c.secretsAvailable -> "Made available once LibreVault is ready"
                        // When the to-do is not raised yet, the check is taken as still running.
                        // That case is blue, not amber.
                        !c.diskPasswordMissingToDo(s) -> "Checking LibreVault\u2026"
                        else -> "Not saved yet. Without it the server waits for someone to type it after a restart"
                    },
                    when {
                        saved -> TileTone.GREEN
                        c.secretsAvailable && !c.diskPasswordMissingToDo(s) -> TileTone.BLUE
                        else -> TileTone.AMBER
                    },
                    nameBody = { diskSavedContent(saved, c, s) },
                )
            }
        }
        LibreVaultLine(c, "root password and keys")
    }

    // A pending change for this server.
    if (c.adopt.change?.let { it.serverId == s.id } ?: false) {
        ChangeBox(c, s, recovery = false)
    }

    ErrorCard(a)

    // Offer to turn password logins off.
    if (keyOnly == false) {
        PillButton(
            "Turn off password logins", LpIcons.lock,
            onClick = {
                a.run(
                    HardenStep, x,
                    StepChoice("hardening", "Make SSH key-only"),
                )
            },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.POSITIVE,
            enabled = c.hasSsh(s),
            busy = a.busy,
            busyLabel = "Working\u2026",
        )
    }

    // What could go wrong, folded away until asked.
    val why = remember { mutableStateOf(false) }
    PageBlock {
        FoldLink("What could go wrong?", why.value) { why.value = !why.value }
        if (why.value) {
            TickLine("You see exactly what changes first, and nothing happens until you say yes.", LpIcons.check)
            TickLine("The new settings are checked before SSH uses them, and the last key that works is never removed.", LpIcons.check)
            TickLine("Logging in with a password stops working, yours too. Your devices' keys keep working.", LpIcons.alert, Lp.amber)
            TickLine("If you are ever locked out, Get me back in on the server's page opens it again.", LpIcons.check)
        }
    }

    WalkNext(c)
}

/* Devices step: this device and the server's other devices on the private network. */
@Composable
fun DevicesStepPage(c: Controller) {
    val ins = c.installer
    // Without a server in the installer context, this step renders nothing, not even WalkNext.
    val s = ins.ctx().server ?: return
    val up = c.networks.upFor(s.id)
    // Any device kind other than "android" is called a computer.
    val here = if (c.p.device.kind == "android") "phone" else "computer"
    val others = c.devices.devicesOf(s)
    var adding by remember { mutableStateOf(false) }

    if (up) {
        PageState(
            icon = LpIcons.phone,
            title = "This $here is on the private network",
            body = "It reaches ${s.name} from anywhere, privately.",
            tone = Lp.green,
        )
    } else {
        PageState(
            icon = LpIcons.phone,
            title = "Reach ${s.name} from anywhere",
            body = "Put this $here on the server's private network.",
        )
    }

    // This device counts once it is on the network, even before the server lists it.
    val count = others.size + if (up && others.isEmpty()) 1 else 0
    PageCard(
        icon = LpIcons.users,
        sub = "Devices",
        title = if (count == 0) "None yet" else "${plural(count, "device")} on the network",
        tone = Lp.cyan,
    ) {
        // This device first, then the server's other devices.
        PageRow(
            icon = if (here == "phone") LpIcons.phone else LpIcons.monitor,
            title = "This $here",
            subtitle = if (up) "On the private network" else "Not on it yet",
            tone = if (up) TileTone.GREEN else TileTone.BLUE,
            tags = listOf((if (up) "Connected" else "Not connected") to (if (up) Lp.green else Lp.amber)),
            trailing = {
                if (up) Icon(LpIcons.check, null, Modifier.size(20.dp), tint = Lp.green)
            },
        )

        others.forEach { d ->
            val peer = d.peers.firstOrNull { it.serverId == s.id }
            val name = peer?.remoteName ?: d.name
            // Devices are matched by name, preferring the peer's remote name on this server. A
            // device with no match, or with no known connection state, shows as offline.
            val dev = c.peopleHub.serverDevices[s.id]?.firstOrNull { it.name == name }
            val on = dev?.connected ?: false
            // A device with no peer for this server shows "Being taken off" instead of a status
            // line. Tapping a row leaves the setup walk first, then opens this server's People
            // section.
            PageRow(
                icon = if (d.platform == "android" || d.platform == "ios") LpIcons.phone else LpIcons.monitor,
                title = DeviceNames.title(d.name, platform = d.platform),
                subtitle = if (d.peers.none { it.serverId == s.id }) "Being taken off"
                    else DeviceNames.rowLine(
                        dev?.note,
                        DeviceWords.line(on, dev?.lastHandshakeMs, c.p.now(), null, false),
                    ),
                tone = if (on) TileTone.GREEN else TileTone.BLUE,
                tags = listOf(DeviceWords.tag(on, false)),
                onClick = {
                    ins.leave()
                    c.select(s.id)
                    c.section = ServerSection.PEOPLE
                },
            )
        }

        // Tapping this again closes the add-device card.
        PillButton("Add a device", LpIcons.plus, { adding = !adding },
                   Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    }

    if (adding) {
        AddDeviceCard(
            c, close = { adding = false },
            preselect = s.id,
        )
    }

    WalkNext(c)
}

@Composable
fun WebAddressPage(c: Controller, domain: String) {
    val x = c.installer.ctx()
    val a = rememberActor(c)
    // Without a server there is nothing to show, so the whole page renders empty.
    val s = x.server ?: return

    // Refresh the domain list and this server's records, then check its wanted DNS if not known yet.
    LaunchedEffect(domain) {
        c.domains.refresh()
        c.domains.readServer(s)
        // Runs only when no wanted-DNS row exists for this server id. A failing check is swallowed
        // so the effect ends quietly and the page keeps showing its checking state.
        if (c.dnsWanted.rows[s.id] == null) runCatching { c.dnsWanted.check(s) }
    }
    val w = WebAddresses.of(x, domain)

    // Order matters: parked wins over everything, and a missing record list shows as checking
    // before the unchecked case is tried.
    val accent =
        when {
            w.parked -> Lp.faint
            w.records == null -> Lp.cyan // still checking
            w.unchecked -> Lp.faint // nothing known yet
            w.records.isNotEmpty() && !w.points -> Lp.amber // points to the wrong place
            w.toImprove > 0 -> Lp.orange
            else -> Lp.green
        }
    PageState(
        LpIcons.globe,
        WebAddresses.answer(w),
        WebAddresses.where(w),
        accent,
    )

    c.domains.linkingLine()?.let { line -> LpCard { PageNote(LpIcons.clock, line, Lp.cyan) } }

    PurposeRow(c, s, w)

    // A parked domain shows only the purpose row, with no link, records or move offers.
    if (w.parked) {
        return
    }
    // Kept as a local so the null check below carries into the click lambdas.
    val hostId = w.dnsHostId

    val refusal = w.refusal

    // Why the link was turned away.
    if (refusal != null) {
        LinkRefusedCard(c, refusal)
    }

    // Linked, but the list is still being read.
    if (w.linkState == "reading") {
        LpCard { PageNote(LpIcons.clock, "Reading your web addresses at ${w.dnsHost}…", Lp.cyan) }
    }

    // Linked, yet the account's list doesn't have this domain.
    if (w.linkState == "missing") {
        PageState(
            LpIcons.warn,
            "Not in your ${w.dnsHost} account",
            "${w.dnsHost} is linked, but its list doesn't have ${w.domain}",
            Lp.amber,
        ) {
            PillButton(
                "Check again",
                LpIcons.refresh,
                { c.domains.readAgain() },
                Modifier.fillMaxWidth(),
                PillStyle.PRIMARY,
                busy = c.domains.listBusy,
                busyLabel = "Checking…",
            )
        }
    }

    // The DNS host can be linked, so the records get set up by the app itself.
    if (w.canLink && hostId != null) {
        PageRow(
            icon = null,
            title = "Link ${w.dnsHost}",
            subtitle = "Then ${Brand.name} adds and fixes this address's records by itself",
            // The company's own mark.
            leading = { ProviderLogo(hostId, 42.dp, w.dnsHost) },
            trailing = {
                PillButton(
                    "Link",
                    LpIcons.link,
                    { c.go(Screen.ProviderConnect(hostId)) },
                    Modifier,
                    PillStyle.POSITIVE,
                    compact = true,
                )
            },
            onClick = { c.go(Screen.ProviderConnect(hostId)) },
        )
    }

    val records = w.records
    if (records == null) {
        PageLoading("Checking its records…")
        return
    }
    // Keyed by domain, so switching domains folds the raw records again.
    var raw by remember(domain) { mutableStateOf(false) }

    // One row per group of records, with the raw records behind a toggle.
    val groups = WebAddresses.groups(w)
    PageCard(
        LpIcons.list,
        "Records",
        if (groups.isNotEmpty()) "${groups.count { it.ok || it.accepted }} of ${groups.size} fine" else null,
        tone = if (groups.all { it.ok || it.accepted }) Lp.green else Lp.amber,
    ) {
        if (groups.isEmpty()) {
            Text("${s.name} has no public address to point names at yet.", color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
        }
        for (g in groups) {
            PageRow(
                icon = if (g.ok) LpIcons.check else if (g.accepted) LpIcons.eye else LpIcons.alert,
                title = g.title,
                subtitle = g.line,
                tone = if (g.ok) TileTone.GREEN else if (g.accepted) TileTone.BLUE else TileTone.AMBER,
                tags = buildList { if (g.accepted) add("Accepted" to Lp.faint) },
                trailing =
                    if (!g.ok && g.info == null && g.key.isEmpty()) null
                    else {
                        { WebAddressPageGroupDetail(g, c, s, domain) }
                    },
            )
        }

        if (w.unchecked) PillButton("Check again", LpIcons.refresh, { a.run(DnsRecordsStep, x, StepChoice("check", "Check now")) }, Modifier.fillMaxWidth(), PillStyle.POSITIVE, busy = a.busy, busyLabel = "Checking…")
        // Fixing needs a linked host and a finished check, so it never shows together with "Check
        // again". Both buttons share the same busy flag.
        if (w.linked && w.bad > 0 && !w.unchecked) PillButton("Fix the records", LpIcons.wrench, { a.run(DnsRecordsStep, x, StepChoice("apply", "Set up what is missing")) }, Modifier.fillMaxWidth(), PillStyle.POSITIVE, busy = a.busy, busyLabel = "Working…")
        // Here records is non-null, so this only hides the toggle when the list is empty.
        if (!records.isNullOrEmpty()) FoldLink(
            if (raw) "Hide the raw records" else "Show the raw records",
            raw,
            { raw = !raw },
        )
        if (raw) for (r in records) {
            Row(
                Modifier.fillMaxWidth().insetGlass().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A record that differs but isn't owned counts as fine. Only owned differences or
                // other states are marked amber.
                val ok = r.state == CheckState.OK || (r.state == CheckState.DIFFERENT && !r.owned)
                Tag(r.edit.type, if (ok) Lp.green else Lp.amber)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(r.fqdn, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                    Text(r.value + if (!ok) " · ${r.status.lowercase()}" else "", color = Lp.faint, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                }
            }
        }
    }
    ErrorCard(a)
    // Offer to move the domain's DNS to the recommended company, behind a confirmation.
    val moveTo = dnsCompanies().firstOrNull { it.dnsRecommended }
    var confirm by remember(domain) { mutableStateOf(false) }
    // Hidden when no company is recommended or the domain's DNS already lives there.
    if (moveTo != null && w.dnsHostId != moveTo.id) {
        PageCard(LpIcons.refresh, "Move where its DNS lives") {
            PageRow(
                icon = null,
                title = "Move its DNS to ${moveTo.name}",
                subtitle = "Optional · ${Brand.name} keeps your records the same",
                leading = { ProviderLogo(moveTo.id, 42.dp, moveTo.name) },
                onClick = { confirm = true },
            )
        }
        if (confirm) {
            MoveDnsConfirm(
                moveTo.name,
                close = { confirm = false },
                go = {
                    confirm = false
                    c.go(Screen.DomainMove(domain, moveTo.id))
                },
            )
        }
    }
}

// Sheet asking to confirm moving a domain's DNS to the given company.
@Composable 
fun MoveDnsConfirm(company: String, close: () -> Unit, go: () -> Unit) {
 LpSheet("Move its DNS to " + company + "?", "Optional", close, icon = LpIcons.refresh) {
   Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap), horizontalAlignment = Alignment.Start) {
     PageCard(LpIcons.list, "What happens") { Text(moveDnsWhatHappens(company)) }
     PageCard(LpIcons.key, "What it needs") { Text(moveDnsWhatItNeeds(company)) }
     // Only this button runs go; "Not now" runs close, the same callback given to the sheet.
     PillButton("Move to " + company, LpIcons.refresh, go, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
     PillButton("Not now", LpIcons.x, close, Modifier.fillMaxWidth(), PillStyle.TONAL)
   }
 }
}

// Row showing what a domain is used for, with a picker to change it.
@Composable 
fun PurposeRow(c: Controller, s: Server, w: WebAddressState) {
 // These value strings are both what w.purpose is matched against and what setPurpose receives, so
 // renaming one breaks the lookup.
 val options = listOf(
  PickOption("site", "Website and email", LpIcons.globe, "Apps and mail use this name"),
  PickOption("email", "Email only", LpIcons.mail, "Only mail records are wanted"),
  PickOption("parked", "Not used yet", LpIcons.pause, "Nothing is wanted; it stays parked"))
 // w.purpose must be "site", "email" or "parked"; any other value makes first throw
 // NoSuchElementException.
 val current = options.first { it.value == w.purpose }
 PageRow(null, "What it's for", current.line,
  trailing = { Icon(LpIcons.chevronDown, contentDescription = null) },
  nameBody = {
   OptionPicker("What it's for", options, w.purpose, { c.dnsWanted.setPurpose(s, w.domain, it) })
  })
}

/** Tappable label that opens a menu, with a minimum touch target. */
@Composable
private fun MenuButton(label: String, color: Color, onClick: () -> Unit) {
    // heightIn comes before clickable and padding after it, so the whole area, padding included,
    // takes taps and is at least 48dp tall.
    Text(
        label,
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 12.dp),
    )
}

/** Read-only chip showing a login name on a single line. */
@Composable
fun LoginChip(name: String) {
    // With maxLines = 1 a long name is cut off at the chip edge instead of wrapping.
    Text(
        name,
        color = Lp.cyan,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Monospace,
        maxLines = 1,
        modifier = Modifier.insetGlass().padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** Button that opens the root-password sheet; picking "Make a new root
 *  password" closes the sheet and calls [make]. */
@Composable
fun NewRootPasswordMenu(has: Boolean, make: () -> Unit) {
    // Open state lives in remember, so it resets when this leaves composition or the activity is
    // recreated.
    var open by remember { mutableStateOf(false) }
    TouchIconButton(onClick = { open = true }) {
        Icon(Icons.Default.MoreVert, contentDescription = "Root password", tint = Lp.yellow)
    }
    // The only option has value true, so the onSelect check passes for it; selected = false keeps
    // it from showing as already picked. The sheet is closed before make() runs.
    if (open) OptionSheet(
        title = "Root password",
        options = listOf(
            PickOption(
                value = true,
                label = "Make a new root password",
                icon = LpIcons.refresh,
                line = if (has)
                    "Handed to LibreVault first, then set on the server. The old one stops working."
                else "Handed to LibreVault first, then set on the server.",
            ),
        ),
        current = false,
        close = { open = false },
        pick = { if (it) { open = false; make() } },
    )
}

/** Button on a row that opens a sheet to toggle whether the row is accepted,
 *  i.e. no longer counted as something to fix. */
@Composable
fun AcceptMenu(accepted: Boolean, toggle: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    TouchIconButton(onClick = { open = true }) {
        Icon(Icons.Default.MoreVert, contentDescription = "More", tint = Lp.faint)
    }
    // One option whose title, icon and hint flip with accepted, so the same tap toggles either
    // way.
    if (open) OptionSheet(
        title = "This row",
        options = listOf(
            PickOption(
                value = true,
                label = if (accepted) "It's not meant to be like this"
                        else "It's meant to be like this",
                icon = if (accepted) LpIcons.refresh else LpIcons.eye,
                line = if (accepted) "Count it again" else "Stop counting it as something to fix",
            ),
        ),
        current = false,
        close = { open = false },
        pick = { if (it) { open = false; toggle() } },
    )
}

// Header, the server's login step page and the recover-access row, stacked.
@Composable
fun LoginsSection(c: Controller, s: Server) {
    // spacedBy puts 12dp only between the three children, none above or below.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader(LpIcons.lock, "Safer logins", "Every way in to ${s.name}, and the spare ones")
        // The page gets the installer's context for this server, looked up again on every
        // recomposition.
        SaferLoginsPage(c, c.installer.ctxFor(s))
        RecoverAccessRow(c, s)
        // The recovery it opens plays out here: confirm, then its steps.
        RecoverCard(c, s)
    }
}

// What moving a domain's DNS does, as told in MoveDnsConfirm.
private fun moveDnsWhatHappens(company: String): String =
    "$company takes over the domain's DNS. ${Brand.name} copies your records there, so they stay the same, " +
        "then points the domain at $company's nameservers."

// What moving a domain's DNS needs, as told in MoveDnsConfirm.
private fun moveDnsWhatItNeeds(company: String): String =
    "$company connected in ${Brand.name}. If $company isn't connected yet, the move asks you to connect it first."

// A record group's end of row: its explanation, and for a group that is not fine, the choice to
// accept it as it is (or take that back).
@Composable
private fun WebAddressPageGroupDetail(g: RecordGroup, c: Controller, s: Server, domain: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        g.info?.let { InfoButton(g.title, it) }
        if (g.key.isNotEmpty() && (!g.ok || g.accepted)) {
            PillButton(
                if (g.accepted) "Undo" else "Accept", if (g.accepted) LpIcons.x else LpIcons.check,
                { c.dnsWanted.toggleAccepted(s, domain, g.key) }, Modifier, PillStyle.OUTLINED, compact = true,
            )
        }
    }
}

// The extra line under each login row in "How you log in" and "Spare way in".

/** The everyday login's name, once a key of this device logs in. */
@Composable
private fun everydayLoginContent(s: Server, keyLogin: Boolean) {
    if (keyLogin) LoginChip(s.sshUser)
}

/** Root's name once the admin login works; after a failed try, a way to try again. */
@Composable
private fun adminLoginContent(admin: Boolean?, rootA: Actor, x: StepCtx) {
    if (admin == true) LoginChip("root")
    else if (rootA.error != null && !rootA.busy) PillButton(
        "Try again", LpIcons.refresh,
        { rootA.run(HardenStep, x, StepChoice("root", "Set up root")) },
        style = PillStyle.OUTLINED, compact = true,
    )
}

/** After a failed install of the read-only key, a way to try again. */
@Composable
private fun checksLoginContent(s: Server, keyA: Actor, x: StepCtx) {
    if (!s.readOnlyKey && keyA.error != null && !keyA.busy) PillButton(
        "Try again", LpIcons.refresh,
        { keyA.run(HardenStep, x, StepChoice("readonly", "Install the read-only key")) },
        style = PillStyle.OUTLINED, compact = true,
    )
}

/** Where the server key is kept. */
@Composable
private fun vaultKeyContent(vaultKey: Boolean) {
    Text(
        if (vaultKey) "Kept in LibreVault" else "Kept once LibreVault is ready",
        color = Lp.faint, fontSize = 12.5.sp,
    )
}

/**
 * With the password kept, the menu to make a new one; without it, once root's login works, a
 * way to try making it again.
 */
@Composable
private fun rootPasswordContent(
    pwKept: Boolean?, @Suppress("UNUSED_PARAMETER") c: Controller, rootA: Actor, x: StepCtx,
    keeperOpen: Boolean, admin: Boolean?,
) {
    if (!keeperOpen || admin != true || rootA.busy) return
    if (pwKept == true) NewRootPasswordMenu(true) {
        rootA.run(HardenStep, x, StepChoice("rootpwnew", "Make a new root password"))
    } else PillButton(
        "Try again", LpIcons.refresh,
        { rootA.run(HardenStep, x, StepChoice("root", "Set up root")) },
        style = PillStyle.OUTLINED, compact = true,
    )
}

/** With the disk password kept and an unlock address, unlock with it now. */
@Composable
private fun diskSavedContent(saved: Boolean, c: Controller, s: Server) {
    if (saved && c.canOneTapUnlock(s)) PillButton(
        "Unlock now", LpIcons.unlock, { c.oneTapUnlock(s) },
        style = PillStyle.OUTLINED, compact = true,
    )
}
