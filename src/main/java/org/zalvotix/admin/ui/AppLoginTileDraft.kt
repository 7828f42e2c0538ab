// Drafted against names that exist nowhere here (fetchGrants, PhoneAppRow, T.online, Launcher.openInApp,
// Launcher.syncIcon, Launcher.openSync(appLogins, host), ServerLoginUsedApps); nothing calls it,
// kept out of the build; see the README.
package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.AppGrant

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
        grants.value = if (c.p.appLogins.available) withContext(c.p.io) { fetchGrants(c) } else emptyList()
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
                if (phone) PhoneAppRow(
                    T.online, "Your libre apps",
                    "${connected.joinToString { it.app.name.removeSuffix(" Connect") }} — open them ready signed in.",
                    null, { connected.forEach { c.p.launcher.openInApp(it.app.pkg, s.host) } },
                )
                else connected.forEach { la ->
                    RowDivider()
                    PhoneAppRow(
                        icon = T.online, title = la.app.name.removeSuffix(" Connect"), sub = "Ready on this computer.",
                        cta = "Open",
                        onTap = { c.p.launcher.openSync(c.p.appLogins, s.host) },
                        leading = {
                            val bmp = c.p.launcher.syncIcon()
                            if (bmp != null) Image(bmp, null, Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)))
                            else Box(Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(Lp.cyan.copy(.12f)), Alignment.Center) {
                                Icon(LpIcons.chat, null, Modifier.size(18.dp), tint = Lp.cyan)
                            }
                        },
                    )
                }
            }
            if (used.isNotEmpty()) InsetPanel { ServerLoginUsedApps(used, close, c, s, apps) }
        }
}
