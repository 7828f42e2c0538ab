package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.Server

// Lays out the cards for one paired server and its sections.
@Composable
fun MemberCards(c: Controller, s: Server) {
    // An unpaired server shows no cards.
    val p = s.paired ?: return
    val issue = c.pair.issue[s.id]
    val phone = c.p.device.kind == "android"
    // The server no longer knows this device.
    if (issue == "device_revoked" || issue == "no_key") {
        // The signed-out card does not stop the rest; the sections below still render.
        PageCard(LpIcons.key, if (phone) "This phone was signed out" else "This computer was signed out", tone = Lp.red) {
            Text("The server no longer knows this device. Ask for a new invite or code and pair again.", color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
            PrimaryButton("Pair again", LpIcons.link, { c.installer.open() }, Modifier.fillMaxWidth())
        }
    }
    // Only the sections this pairing includes are shown.
    val has: (String) -> Boolean = { hasSection(p, it) }
    // Notifications are passed only when that section is included.
    ProfileCard(c, s, if (has("notifications")) c.pair.notifications[s.id] else null, has("notifications"))
    // The dashboards shared to this member.
    if (has("apps")) DashboardsCard(c, s)
    // The apps shared with this member.
    if (has("apps")) {
        val tiles = c.pair.tiles[s.id]
        PageCard(LpIcons.grid, "Your apps", MemberWords.count(tiles?.size, "app")) {
            when {
                // A null list means still loading, unlike an empty one.
                tiles == null -> CardLoading()
                tiles.isEmpty() -> PageNote(LpIcons.infoCircle, "Nothing has been shared with you yet.")
                else -> tiles.forEach { t ->
                    PageRow(null, t.title,
                        if (t.signin == "sso") "Opens signed in" else "Sign in with your password",
                        pills = if (t.signin == "sso") listOf("One tap" to Lp.green) else emptyList(),
                        leading = { TileLogo(s, t) },
                        right = { TileActions(c, s, t) })
                }
            }
        }
    }
    MemberVaultCard(c, s)
    if (phone && p.phoneApps.isNotEmpty()) PhoneAppsCard(c, p.phoneApps)
    // The folders shared with this member, with a way to the sync app.
    if (has("files")) {
        val sh = c.pair.shared[s.id]
        // Folders are listed only when the state is "ready" and at least one folder exists; any
        // other state, including ready with no folders, falls to the note.
        val ready = sh != null && sh.state == "ready" && sh.folders.isNotEmpty()
        // sh!! cannot fail here because ready is only true when sh is non-null; while not ready
        // the count is null.
        PageCard(LpIcons.folder, "Shared folders", MemberWords.count(if (ready) sh!!.folders.size else null, "folder")) {
            when {
                sh == null -> CardLoading()
                ready -> sh.folders.forEach {
                    PageRow(MemberWords.folderIcon(it.kind), it.name, MemberWords.folderLine(it),
                        tone = if (it.on) TileTone.GREEN else TileTone.BLUE,
                        pills = listOf(if (it.on) "On" to Lp.green else "Off" to Lp.muted))
                }
                else -> PageNote(LpIcons.infoCircle, MemberWords.foldersEmpty(sh.state, false)!!)
            }
            // Offer the sync app unless it already shows among this phone's apps.
            if (phone && ready) {
                // Skips the sync button when PhoneAppsCard already lists the same package. This
                // local has shadows the section check above.
                val has = p.phoneApps.any { it.pkg == "org.zalvotix.libresync" }
                if (!has) {
                    val got = c.p.launcher.installed("org.zalvotix.libresync")
                    // When openApp returns false, the download page opens instead.
                    PrimaryButton(if (got) "Open LibreSync" else "Get LibreSync",
                        if (got) LpIcons.bothWays else LpIcons.download,
                        { if (!c.p.launcher.openApp("org.zalvotix.libresync")) c.openUrl("https://downloads.example/download", false) }, Modifier.fillMaxWidth())
                }
            }
            // On a computer the sync app is found through syncInstalled and openSync rather than
            // by package name.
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
        // When the count is null, as while loading, the subtitle stays null instead of reading "on
        // it".
        PageCard(LpIcons.shield, "Private network", MemberWords.count(if (v == null) null else v.devices.size, "device")?.let { "$it on it" }) {
            when {
                v == null -> CardLoading()
                else -> {
                    // A non-null text explains why there are no devices and replaces the list.
                    val none = MemberWords.vpnEmpty(v.available, v.canMake, v.devices.size)
                    if (none != null) PageNote(LpIcons.infoCircle, none)
                    else v.devices.forEach {
                        PageRow(LpIcons.phone, it, "Reaches only what you were given", tone = TileTone.GREEN)
                    }
                }
            }
            // The first device this server has for us is taken as this phone's.
            val mine = c.devices.devicesOf(s).firstOrNull()
            if (v != null && v.available && phone) {
                if (mine != null) {
                    // This phone already has a device on the private network.
                    if (c.p.networks.available)
                        PrimaryButton("Connect", LpIcons.shield, { c.networks.connectAll(); c.setScreen(Screen.Networks) }, Modifier.fillMaxWidth())
                    val wg = if (c.p.launcher.installed("com.wireguard.android"))
                        "Use the WireGuard app" else "Get WireGuard"
                    // Filled when in-app networks are unavailable, so WireGuard becomes the main
                    // action.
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
                c.devices.flow?.let { f ->
                    if (f.failed.isNotBlank()) NoteLine(f.failed, Lp.red, LpIcons.warn)
                }
            }
        }
    }
    SignOutButton(c, s)
}
