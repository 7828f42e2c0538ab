package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.model.PhoneApp
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.AppGrant

private const val APPS_DOWNLOAD = "https://apps.example/download"

/** Container ids that are infrastructure, not apps the owner uses. */
private val INFRA = setOf(
    "gluetun",
    "zalvotix_catalog",
    "zalvotix_ip",
    "dockerproxy",
    "docker-proxy",
    "socket-proxy",
    "watchtower",
    "cloudflared",
    "wireguard",
)

/** The server's app ids, minus infrastructure containers and "unit:" entries.
 *  Null when there is no health doc and the server declares no apps. */
fun usedAppsOf(c: Controller, s: Server): List<String>? {
    val doc = c.health.doc(s)
    val apps = if (doc != null) {
        // Of the services, only vaultwarden and stalwart count as apps the owner uses.
        HealthView.apps(doc).map { it.id } +
            HealthView.services(doc).map { it.id }
                .filter { it == "vaultwarden" || it == "stalwart" }
    } else {
        // Without a health doc, fall back to the apps the server declares.
        s.apps?.filter { it !in HealthView.KEY || it == "vaultwarden" || it == "stalwart" }
            ?: return null
    }
    // distinct runs after the concatenation because an id can appear both as an app and as a
    // service.
    return apps
        .filter { it !in INFRA && !it.startsWith("unit:") }
        .distinct()
        // Libre-family apps first, then the rest; alphabetical inside each group.
        .sortedWith(compareBy({ if (it.startsWith("libre")) 0 else 1 }, { HealthView.pretty(it).lowercase() }))
}

/**
 * The login apps for this server: LibreSync when the server runs ZalvoTix,
 * LibreMoney when the server's health or paired apps mention it, then the
 * other paired phone apps, one entry per package.
 * Null when SSH is on but no health doc is available yet.
 */
fun loginAppsFor(c: Controller, s: Server): List<LoginApp>? {
    // Without SSH no health doc is read and health stays null; with SSH but no doc yet, the whole
    // result is null instead of a partial list.
    val health = if (c.hasSsh(s)) c.health.doc(s) ?: return null else null
    val paired = s.paired
    val declared = paired?.phoneApps ?: emptyList()
    // A paired server counts as running ZalvoTix even when runsZalvoTix is false or unset.
    val runsLp = s.runsZalvoTix == true || s.paired != null
    val used = health?.let {
        HealthView.apps(it).map { x -> x.id } + HealthView.services(it).map { x -> x.id }
    } ?: emptyList()
    val known = mutableListOf<LoginApp>()
    if (runsLp)
        known.add(LoginApp(PhoneApp("libresync", "org.zalvotix.libresync", "LibreSync"), APPS_DOWNLOAD))
    if ("libremoney" in used || declared.any { it.app == "libremoney" })
        known.add(LoginApp(PhoneApp("libremoney", "org.zalvotix.libremoney", "LibreMoney"), APPS_DOWNLOAD))
    // Declared apps that match a built-in entry by app id or package are dropped, so the built-in
    // entry and its download link win.
    val knownApps = declared.filter { x -> known.none { it.app.app == x.app || it.app.pkg == x.pkg } }
        .map { LoginApp(it, it.installUrl) }
    // distinctBy keeps the first entry per package, so built-in entries come first and duplicate
    // declared packages collapse to one.
    return (known + knownApps).distinctBy { it.app.pkg }
}

@Composable
fun SectionHead(icon: ImageVector, title: String, count: Int) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconBadge(icon, Lp.cyan, 32.dp)
        Spacer(Modifier.width(10.dp))
        OneLine(title, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold), color = Lp.ink, modifier = Modifier.weight(1f))
        MetaChip(count.toString())
    }
}

/**
 * Server → Apps: the login apps that are installed and linked to this
 * server, then the apps the server runs.
 */
@Composable
fun ServerAppsSheet(c: Controller, s: Server, apps: List<LoginApp>, used: List<String>, close: () -> Unit) {
    val grants = remember { mutableStateOf<List<AppGrant>?>(null) }
    // Keyed on the server id, so grants reload when the sheet switches server.
    LaunchedEffect(s.id) {
        // grants stays null until this load finishes, and the "== true" check below treats null as
        // not connected. When app logins are unavailable, the empty list means no app ever shows
        // as connected.
        grants.value = if (c.p.appLogins.available) withContext(c.p.io) { c.p.appLogins.grants() } else emptyList()
    }
    val phone = c.p.device.kind == "android"
    // On a computer only LibreSync can be connected, and only while the sync app is installed.
    val onComputer = { la: LoginApp -> la.app.app == "libresync" && c.p.launcher.syncInstalled() }
    LpSheet("Apps", s.name, onClose = close, icon = LpIcons.grid) {
            val connected = apps.filter { la ->
                (if (phone) c.p.launcher.installed(la.app.pkg) else onComputer(la)) &&
                    grants.value?.any { it.serverId == s.id && it.appId == la.app.app } == true
            }
            if (connected.isNotEmpty()) InsetPanel {
                // On a phone a single row opens every connected app, each signed in to this host.
                if (phone) PageRow(
                    LpIcons.checkCircle, "Your libre apps",
                    "${connected.joinToString { it.app.name.removeSuffix(" Connect") }} — open them ready signed in.",
                    TileTone.GREEN, onClick = { connected.forEach { c.p.launcher.openAppLink(it.app.pkg, s.host) } },
                )
                else connected.forEach { la ->
                    RowDivider()
                    PageRow(
                        icon = LpIcons.checkCircle, title = la.app.name.removeSuffix(" Connect"), subtitle = "Ready on this computer.",
                        tone = TileTone.GREEN,
                        trailing = { PillButton("Open", null, { c.p.launcher.openSync() }, compact = true) },
                        leading = {
                            val bmp = c.p.launcher.appIcon(la.app.pkg)
                            if (bmp != null) Image(bmp, null, Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)))
                            else Box(Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(Lp.cyan.copy(.12f)), Alignment.Center) {
                                Icon(LpIcons.chat, null, Modifier.size(18.dp), tint = Lp.cyan)
                            }
                        },
                    )
                }
            }
            if (used.isNotEmpty()) InsetPanel { ServerAppsInsetContent(used, close, c, s, apps) }
        }
}

/** An app's icon from the launcher, or the fallback when it has none. */
@Composable
fun PhoneAppIcon(c: Controller, pkg: String, size: Dp, fallback: @Composable () -> Unit) {
    // Keyed on pkg so the launcher lookup reruns only when the package changes, not on every
    // recomposition.
    val img = remember(pkg) { c.p.launcher.appIcon(pkg) }
    // The corner radius is a quarter of the size: 32.dp gives 8.dp.
    if (img != null) Image(img, null, Modifier.size(size).clip(RoundedCornerShape(size / 4)))
    else fallback()
}
