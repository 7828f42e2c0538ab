/*
 * Compose screens for one paired server as seen by a member. MemberDetail frames MemberCards,
 * which picks cards from the pairing's sections and reads per-server state from the controller,
 * keyed by the server id. A missing entry in those maps means the data has not arrived, so the
 * card shows a loading line instead. The account screen, MemberView, opens its dialogs by setting
 * the controller's memberSheet string and closes them by setting it to null. Smaller dialogs keep
 * their own remembered flags and fields. Plain helpers map icon or app names to vector glyphs.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.model.PhoneApp
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppTile
import org.zalvotix.admin.oneapp.DashboardLink

private const val LIBRESYNC = "org.zalvotix.libresync"
private const val DOWNLOAD = "https://downloads.example/download"
private const val DOWNLOAD_SYNC_PC = "https://downloads.example/download/#dl-sync-linux"

/** Detail screen of a paired server: a topic block followed by the member cards. */
@Composable
fun MemberDetail(c: Controller, s: Server) {
    // Reload the pairing state whenever another server is shown.
    LaunchedEffect(s.id) { c.pair.load(s) }
    // An unpaired server draws nothing here. The load effect above is already launched before this
    // return, so it still runs for that server.
    val p = s.paired ?: return
    // A server with no reach entry falls back to UNKNOWN, so the tag always gets a word and a
    // tint.
    val reach = c.reach[s.id] ?: Reach.UNKNOWN
    // TopCenter alignment together with the 900 dp width cap below keeps the content in a centred
    // column on wide windows, while the whole pane scrolls.
    Box(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberPaneScroll()),
        contentAlignment = Alignment.TopCenter,
    ) {
        // reachLook yields three parts. The first is dropped, and only the word and the tint
        // become the single tag.
        val (_, reachWord, reachTint) = reachLook(reach)
        // Card spacing comes from Spacing.cardGap, so every card below is separated by the same
        // gap.
        Column(
            modifier = Modifier.widthIn(max = 900.dp).fillMaxWidth()
                .padding(start = 32.dp, top = 28.dp, end = 32.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // Title block with the server's icon and its reach status.
            TopicBlock(
                title = s.name,
                subtitle = "What you can use on this server",
                icon = LpIcons.server,
                art = TopicArt.server,
                tags = listOf(reachWord to reachTint),
            )

            // MemberCards checks the pairing again itself, so it can also be placed outside this
            // frame.
            MemberCards(c, s)
        }
    }
}

/** Loading placeholder shown in place of a card. */
@Composable
private fun CardLoading(text: String = "Loading…") = LoadingLine(text, true)

// Lays out the cards for one paired server and its sections.
@Composable
fun MemberCards(c: Controller, s: Server) {
    // Without a pairing there is nothing to list, so no cards and no sign-out button are drawn.
    val p = s.paired ?: return
    // The issue is a per-server string code. Null, or any code other than the two checked below,
    // shows no warning card.
    val issue = c.pair.issue[s.id]
    // A device kind of exactly "android" counts as a phone. This choice sets the wording and
    // decides which buttons appear further down.
    val phone = c.p.device.kind == "android"
    // The server no longer knows this device.
    if (issue == "device_revoked" || issue == "no_key") {
        // The red card is drawn above the others but does not stop them from rendering, so the
        // remaining cards still follow it.
        PageCard(LpIcons.key, if (phone) "This phone was signed out" else "This computer was signed out", tone = Lp.red) {
            Text("The server no longer knows this device. Ask for a new invite or code and pair again.", color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
            PrimaryButton("Pair again", LpIcons.link, { c.installer.open() }, Modifier.fillMaxWidth())
        }
    }
    // Only the sections this pairing includes are shown.
    val has: (String) -> Boolean = { hasSection(p, it) }
    // The profile card always appears. It is handed the server's notifications and a true flag
    // only when the notifications section is included; otherwise it gets null and false.
    ProfileCard(c, s, if (has("notifications")) c.pair.notifications[s.id] else null, has("notifications"))
    // The dashboards shared to this member.
    if (has("apps")) DashboardsCard(c, s)
    // The apps shared with this member.
    if (has("apps")) {
        // A null tile list means the tiles are still loading, which shows the placeholder. An
        // empty list means nothing is shared, which shows the note.
        val tiles = c.pair.tiles[s.id]
        // While loading, a null size is passed to the count text rather than zero.
        PageCard(LpIcons.grid, "Your apps", MemberWords.count(tiles?.size, "app")) {
            when {
                tiles == null -> CardLoading()
                tiles.isEmpty() -> PageNote(LpIcons.infoCircle, "Nothing has been shared with you yet.")
                else -> tiles.forEach { t ->
                    PageRow(null, t.title,
                        if (t.signin == "sso") "Opens signed in" else "Sign in with your password",
                        tags = if (t.signin == "sso") listOf("One tap" to Lp.green) else emptyList(),
                        leading = { TileLogo(s, t) },
                        trailing = { TileActions(c, s, t) })
                }
            }
        }
    }
    // The vault card is not gated by sections; it decides for itself whether to appear.
    MemberVaultCard(c, s)
    // This card appears only on a phone, and only when the pairing lists at least one phone app.
    if (phone && p.phoneApps.isNotEmpty()) PhoneAppsCard(c, p.phoneApps)
    // The folders shared with this member, with a way to the sync app.
    if (has("files")) {
        val sh = c.pair.shared[s.id]
        // Ready needs three things at once: the entry exists, its state is "ready", and it has at
        // least one folder. A "ready" state with no folders therefore falls through to the empty
        // note.
        val ready = sh != null && sh.state == "ready" && sh.folders.isNotEmpty()
        // The !! is only reached when ready is true, and ready already required sh to be non-null.
        PageCard(LpIcons.folder, "Shared folders", MemberWords.count(if (ready) sh!!.folders.size else null, "folder")) {
            when {
                sh == null -> CardLoading()
                ready -> sh.folders.forEach {
                    // A folder that is on gets a green tone and an "On" tag; one that is off gets
                    // blue and "Off".
                    PageRow(MemberWords.folderIcon(it.kind), it.name, MemberWords.folderLine(it),
                        tone = if (it.on) TileTone.GREEN else TileTone.BLUE,
                        tags = listOf(if (it.on) "On" to Lp.green else "Off" to Lp.muted))
                }
                else -> PageNote(LpIcons.infoCircle, MemberWords.foldersEmpty(sh.state, false)!!)
            }
            // Offer the sync app unless it already shows among this phone's apps.
            if (phone && ready) {
                // This local has shadows the section check for the rest of this block. If a listed
                // phone app already carries the sync package, no extra button is offered.
                val has = p.phoneApps.any { it.pkg == "org.zalvotix.libresync" }
                if (!has) {
                    // The label follows the install check. Tapping tries to open the app and goes
                    // to the download page only when openApp returns false.
                    val got = c.p.launcher.installed("org.zalvotix.libresync")
                    PrimaryButton(if (got) "Open LibreSync" else "Get LibreSync",
                        if (got) LpIcons.bothWays else LpIcons.download,
                        { if (!c.p.launcher.openApp("org.zalvotix.libresync")) c.openUrl("https://downloads.example/download", false) }, Modifier.fillMaxWidth())
                }
            }
            // On a computer, the sync app is detected and opened through separate launcher calls.
            // When opening fails, the fallback is a section of the download page.
            if (!phone && ready) {
                val installed = c.p.launcher.syncInstalled()
                PrimaryButton(if (installed) "Open LibreSync" else "Get your folders on this computer",
                    if (installed) LpIcons.bothWays else LpIcons.download,
                    { if (!c.p.launcher.openSync()) c.openUrl("https://downloads.example/download/#dl-sync-linux", false) },
                    Modifier.fillMaxWidth())
            }
        }
    }
    // The private network.
    if (has("vpn")) {
        val v = c.pair.vpn[s.id]
        // The " on it" suffix is added only when the count text is not null, so the loading state
        // gets no suffix.
        PageCard(LpIcons.shield, "Private network", MemberWords.count(if (v == null) null else v.devices.size, "device")?.let { "$it on it" }) {
            when {
                v == null -> CardLoading()
                else -> {
                    // vpnEmpty returns either a message or null. A message replaces the device
                    // list entirely.
                    val none = MemberWords.vpnEmpty(v.available, v.canMake, v.devices.size)
                    if (none != null) PageNote(LpIcons.infoCircle, none)
                    else v.devices.forEach {
                        // Each device is a plain string used as the row title.
                        PageRow(LpIcons.phone, it, "Reaches only what you were given", tone = TileTone.GREEN)
                    }
                }
            }
            // Only the first device the controller holds for this server is used for the buttons
            // below.
            val mine = c.devices.devicesOf(s).firstOrNull()
            // The network buttons need loaded VPN data that reports the network as available, and
            // they appear only on a phone.
            if (v != null && v.available && phone) {
                if (mine != null) {
                    // This phone already has a device on the private network.
                    if (c.p.networks.available)
                        // Connect first connects every network, then switches the app to the
                        // Networks screen.
                        PrimaryButton("Connect", LpIcons.shield, { c.networks.connectAll(); c.screen = Screen.Networks }, Modifier.fillMaxWidth())
                    // The label depends only on whether that package is installed. The hand-off
                    // result is passed to c.say in either case.
                    val wg = if (c.p.launcher.installed("com.wireguard.android"))
                        "Use the WireGuard app" else "Get WireGuard"
                    // The hand-off button is outlined when the in-app Connect button is shown, and
                    // filled when it is the only action.
                    PillButton(wg, LpIcons.external,
                        { c.say(c.devices.handOff(mine)) }, Modifier.fillMaxWidth(),
                        style = if (c.p.networks.available) PillStyle.OUTLINED
                        else PillStyle.FILLED)
                } else if (v.canMake) {
                    // Makes a device for this phone on this server.
                    PrimaryButton("Connect this phone", LpIcons.plus,
                        { c.devices.add(c.enroll.deviceName(), "android", listOf(s.id)) },
                        Modifier.fillMaxWidth(), enabled = c.devices.flow?.done != false)
                }
                // A non-blank failure text from the current device flow is shown in red beneath
                // the buttons.
                c.devices.flow?.let { f ->
                    if (f.failed.isNotBlank()) NoteLine(f.failed, Lp.red, LpIcons.warn)
                }
            }
        }
    }
    // Sign-out always comes last, after every card.
    SignOutButton(c, s)
}

@Composable
private fun SignOutButton(c: Controller, s: Server) {
    // The flag lives only in this composable. The confirm dialog exists only while the flag is
    // true.
    var confirm by remember { mutableStateOf(false) }
    PillButton(
        "Sign out of this server",
        LpIcons.signOut,
        { confirm = true },
        Modifier.fillMaxWidth(),
        PillStyle.DANGER,
    )
    if (confirm) {
        ConfirmDialog(
            title = "Sign out of ${s.name}?",
            body = "This ${if (c.p.device.kind == "android") "phone" else "computer"} forgets " +
                s.name + " and is signed out of it at the server. Your account there is not " +
                "touched. You can pair again with a new code.",
            action = "Sign out",
            onConfirm = { confirm = false; c.pair.unpair(s) },
            onDismiss = { confirm = false },
        )
    }
}

// Asks for the password and hands it to LibreVault; the field is cleared after every attempt.
@Composable
internal fun SaveLoginDialog(c: Controller, s: Server, close: () -> Unit) {
    // The password is held only in remembered state, and every attempt resets it.
    var pw by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    LpDialog(
        title = "Save in LibreVault", onDismiss = close,
        confirm = {
            LpTextButton({
                // saveLater returns a Boolean. True reports success and closes the dialog; false
                // keeps the dialog open with a warning.
                if (c.sso.saveLater(s, pw)) { c.say("Saved in LibreVault."); close() }
                else msg = "LibreVault isn't ready yet. Unlock it, or set it up, and try again."
                // The field is cleared on both paths, so Save is disabled again until a password
                // is retyped.
                pw = ""
            }, enabled = pw.isNotEmpty()) { Text("Save") }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            LpField("Your password", pw, { pw = it }, secret = true)
            Fact("It goes straight into your own LibreVault and is not kept here.", LpIcons.lock)
            msg?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
        }
    }
}

@Composable
fun MemberView(c: Controller, s: Server) {
    // Without a current person the screen draws nothing, and no dialog can open either.
    val me = c.mePerson ?: return

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Spacer(Modifier.height(2.dp))
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Icon(LpIcons.shield, null, tint = Lp.ink, modifier = Modifier.size(22.dp))
            Text("Always a password protected connection", color = Lp.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }

        // This card appears only while the person is flagged to change their password. It opens
        // the same "password" sheet as the change button below.
        if (me.needsPasswordChange) {
            LpCard {
                Text("Set your password", color = Lp.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("This is a one time password from your provider. Replace it with your own before the admin session expires.", color = Lp.faint, fontSize = 12.sp)
                LpButton("Set my password", Modifier.fillMaxWidth(), Lp.yellow, Lp.yellowInk) { c.memberSheet = "password" }
            }
        }

        LpCard {
            Text("Reply to invitations", color = Lp.ink, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
            Text("Answer every open invite in one go.", color = Lp.faint, fontSize = 12.sp)
            LpButton(
                label = "Your invites",
                modifier = Modifier.fillMaxWidth(),
                containerColor = Lp.surface,
                contentColor = Lp.ink,
                leadingIcon = LpIcons.invite,
            ) { c.memberSheet = "invites" }
        }

        LpCard {
            Text("Your password", color = Lp.ink, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
            Text("Change it any time. Needs your current password.", color = Lp.faint, fontSize = 12.sp)
            LpButton("Change your password", Modifier.fillMaxWidth(), Lp.surface, Lp.ink) { c.memberSheet = "password" }
        }

        LpCard {
            Text("Your account", color = Lp.ink, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
            LpRow("User ID", me.ref, mono = true)
            // A server without a web address shows an empty value rather than hiding the row.
            LpRow("On", s.webUrl.orEmpty(), last = true)

            Spacer(Modifier.height(4.dp))
            LpButton(
                label = "Reconnect this app",
                modifier = Modifier.fillMaxWidth(),
                containerColor = Lp.surface,
                contentColor = Lp.ink,
                leadingIcon = LpIcons.repair,
            ) { c.memberSheet = "reconnect" }
        }

        Spacer(Modifier.height(4.dp))
    }

    // memberSheet is a string key. Only "password" and "reconnect" open a dialog from here, and
    // closing either one resets the key to null.
    if (c.memberSheet == "password") {
        PasswordDialog(c, s) { c.memberSheet = null }
    }
    if (c.memberSheet == "reconnect") {
        ReconnectInfo(s) { c.memberSheet = null }
    }
}

// How to reconnect this app to [s] when it stops working: pair again with a new invite or code.
@Composable
private fun ReconnectInfo(s: Server, close: () -> Unit) {
    // With cancel hidden, OK and dismissal both call the same close.
    LpDialog(
        title = "Reconnect this app",
        onDismiss = close,
        confirm = { LpTextButton(close) { Text("OK") } },
        showCancel = false,
        icon = LpIcons.repair,
    ) {
        Text(
            "If this app can no longer reach ${s.name}, ask for a new invite or code and pair again. " +
                "Your account on ${s.name} stays as it is.",
            color = Lp.muted, style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
internal fun PasswordDialog(c: Controller, s: Server, close: () -> Unit) {
    var cur by remember { mutableStateOf("") }
    var n1 by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    LpDialog(
        title = "Change your password",
        onDismiss = close,
        confirm = {
            LpTextButton(
                {
                    // changePassword reports through a callback. A null error means success, which
                    // closes the dialog; any other value becomes the red message.
                    c.pair.changePassword(s, cur, n1) { err ->
                        if (err == null) {
                            c.say("Your password was changed.")
                            close()
                        } else {
                            msg = err
                        }
                    }
                    // Both fields are cleared as soon as the call is started, before the callback
                    // runs, so a failed attempt needs both passwords typed again.
                    cur = ""
                    n1 = ""
                },
                enabled = cur.isNotEmpty() && n1.length >= 12,
            ) {
                Text("Save")
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            LpField(
                "Current password",
                cur,
                { cur = it },
                secret = true,
            )
            LpField(
                "New password",
                n1,
                { n1 = it },
                secret = true,
                placeholder = "At least twelve characters",
            )
            if (msg != null) {
                // msg is a delegated local, which cannot be smart-cast after the null check; the
                // elvis operator supplies the String type.
                NoteLine(msg ?: "", Lp.red, LpIcons.warn)
            }
        }
    }
}

/**
 * Only three names have their own glyph. Any other name, including an empty one, gets the grid.
 */
fun dashboardIcon(icon: String): ImageVector = when (icon) {
    "globe" -> LpIcons.globe
    "home" -> LpIcons.home
    "shield" -> LpIcons.shield
    else -> LpIcons.grid
}

@Composable
fun DashboardRows(c: Controller, s: Server, list: List<DashboardLink>) {
    // Each dashboard gets a row with its server app icon. When that icon is unavailable, the glyph
    // for the dashboard's icon name is used instead.
    list.forEach { d ->
        PageRow(
            icon = null,
            title = d.name,
            subtitle = null,
            leading = { ServerAppIcon(s.id, "dashy", 42.dp) { DashboardRowsIcon(d) } },
            trailing = {
                val open = remember(c, s, d) { { c.pair.openDashboard(s, d) } }
                PillButton("Open", LpIcons.arrowRight, open, Modifier, PillStyle.FILLED, compact = true)
            },
        )
    }
}

@Composable
fun DashboardsCard(c: Controller, s: Server, title: String? = "Your dashboards") {
    // A missing entry and an empty list are treated alike. Unlike the other cards, this one is
    // hidden outright instead of showing a loading line.
    val list = c.pair.dashboards[s.id].orEmpty()
    if (list.isEmpty()) return
    PageCard(LpIcons.grid, title) {
        DashboardRows(c, s, list)
    }
}

/** The vector glyph for a tile: its icon name, else the app's name; anything unknown
 *  gets a generic grid. */
fun tileIcon(icon: String?, app: String): ImageVector = when ((icon ?: app).lowercase()) {
    "vault", "lock" -> LpIcons.lock
    "cloud", "files" -> LpIcons.cloud
    "sync" -> LpIcons.bothWays
    "photos" -> LpIcons.photos
    "mail" -> LpIcons.mail
    "chat", "matrix", "element" -> LpIcons.users
    "home" -> LpIcons.home
    "video" -> LpIcons.video
    "music" -> LpIcons.music
    "money" -> LpIcons.activity
    "nextcloud" -> LpIcons.cloud
    "funkwhale" -> LpIcons.music
    "peertube" -> LpIcons.video
    "immich" -> LpIcons.photos
    "photoprism" -> LpIcons.photos
    "navidrome" -> LpIcons.music
    "jellyfin" -> LpIcons.music
    "libresync" -> LpIcons.bothWays
    "libremoney" -> LpIcons.activity
    "stalwart" -> LpIcons.mail
    "roundcube" -> LpIcons.mail
    "homeassistant" -> LpIcons.home
    else -> LpIcons.grid
}

@Composable
private fun PhoneAppsCard(c: Controller, apps: List<PhoneApp>) {
    // The install check runs once per app for each composition. Zip then pairs every app with its
    // result in order.
    val got = apps.map { c.p.launcher.installed(it.pkg) }
    // The subtitle is built from the installed count and the total number of apps.
    PageCard(LpIcons.phone, "Phone apps", MemberWords.installed(got.count { it }, apps.size)) {
        apps.zip(got).forEach { (a, has) ->
            PageRow(
                icon = tileIcon(null, a.app),
                title = a.name,
                subtitle = "Signs in through this app",
                tags = listOf(if (has) "Installed" to Lp.green else "Not on this phone" to Lp.muted),
                trailing = {
                    if (has) {
                        PillButton("Open", LpIcons.arrowRight, { c.p.launcher.openApp(a.pkg) })
                    } else {
                        // When an app has no install address, tapping "Get it" does nothing.
                        PillButton("Get it", LpIcons.externalLink, { a.installUrl?.let { c.openUrl(it, false) } })
                    }
                },
            )
        }
    }
}

/** Vault card for this server; shows only when the server reports a vault as available. */
@Composable
private fun MemberVaultCard(c: Controller, s: Server) {
    // Without info for this server, or when the vault is not available, no card is drawn.
    val v = c.memberVault.info[s.id] ?: return
    if (!v.available) return
    val installed = c.libreVaultInstalled()
    // The tone is green for "ready" and amber for "failed". Every other state, "none" included, is
    // blue.
    val tone = when (v.state) {
        "ready" -> TileTone.GREEN
        "failed" -> TileTone.AMBER
        else -> TileTone.BLUE
    }
    PageCard(LpIcons.libreVault, "Your vault", s.name) {
        PageRow(
            LpIcons.libreVault, MemberVaultWords.title(v.state),
            MemberVaultWords.line(v.state, s.name, installed), tone,
            tags = when (v.state) {
                "ready" -> listOf("Ready" to Lp.green)
                "failed" -> listOf("Needs a retry" to Lp.amber)
                else -> emptyList()
            },
        )
        val problem = c.memberVault.problem[s.id]
        // A stored problem is shown only in the "failed" or "none" states; in other states it is
        // ignored.
        if (problem != null && (v.state == "failed" || v.state == "none")) {
            NoteLine(problem, Lp.amber, LpIcons.warn)
        }
        // In the "none" state, a blank vault address adds a second warning that names the server.
        if (v.state == "none" && c.memberVault.addressOf(s).isBlank()) {
            NoteLine(MemberVaultWords.noAddress(s.name), Lp.amber, LpIcons.warn)
        }
        when {
            // At most one button is shown. "failed" offers a retry; "none" offers a download when
            // the vault app is missing and opens it otherwise; any other state shows no button.
            v.state == "failed" -> PillButton(
                "Try again", LpIcons.refresh, { c.memberVault.retry(s) },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.PRIMARY,
            )
            v.state == "none" && !installed -> PillButton(
                "Get LibreVault", LpIcons.download, { c.installLibreVault() },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.PRIMARY,
            )
            v.state == "none" -> PillButton(
                "Open LibreVault", LpIcons.libreVault, { c.connectLibreVault() },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.PRIMARY,
            )
        }
    }
}

// Writes the message state shown by the password dialog.

private fun setPasswordMessage(msg: MutableState<String>, s: String) { msg.value = s }

// A pairing that lists no sections includes them all.
private fun hasSection(p: Paired, section: String): Boolean =
    p.sections.isEmpty() || section in p.sections

// The app's icon, else a cyan rounded box with the title's first letter.
@Composable
private fun TileLogo(s: Server, t: AppTile) {
    // The fallback box is the same 36 dp size as the icon, so rows line up whichever one is shown.
    ServerAppIcon(s.id, t.app, 36.dp) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(Lp.cyan.copy(0.25f)),
            contentAlignment = Alignment.Center,
        ) {
            // take(1) on an empty title gives an empty string, so an untitled tile shows a blank
            // box.
            Text(t.title.take(1).uppercase(), color = Lp.strong, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// Opens the app at its address; a tile without one has nothing to open.
@Composable
private fun TileActions(c: Controller, s: Server, t: AppTile) {
    val open = remember(c, s, t) { { c.pair.openTile(s, t) } }
    // A tile with no address keeps its Open button disabled.
    PillButton("Open", LpIcons.arrowRight, open, Modifier, PillStyle.FILLED, compact = true, enabled = t.address != null)
}

@Composable
private fun DashboardRowsIcon(d: DashboardLink) {
    Icon(dashboardIcon(d.icon), contentDescription = null)
}
