package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.PhoneApp
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.DashboardLink

/**
 * One row per link, in list order; the open action is remembered per controller, server and link,
 * so it stays the same object across recompositions.
 */
@Composable
fun DashboardRows(c: Controller, s: Server, list: List<DashboardLink>) {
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
    val list = c.pair.dashboards[s.id].orEmpty()
    // No dashboards for this server, including no entry at all, means the card is not drawn rather
    // than shown empty.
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
    // Query each package's install state once, in list order, so the zip below pairs every app
    // with its own flag and the header count matches the badges.
    val got = apps.map { c.p.launcher.installed(it.pkg) }
    PageCard(LpIcons.phone, "Phone apps", MemberWords.installed(got.count { it }, apps.size)) {
        apps.zip(got).forEach { (a, has) ->
            PageRow(
                icon = tileIcon(null, a.app),
                title = a.name,
                subtitle = "Signs in through this app",
                statusBadges = listOf(if (has) "Installed" to Lp.green else "Not on this phone" to Lp.muted),
                trailing = {
                    if (has) {
                        PillButton("Open", LpIcons.arrowRight, { c.p.launcher.open(a.pkg) })
                    } else {
                        // Missing apps send the user to the store listing for the same package.
                        PillButton("Get it", LpIcons.externalLink, { c.p.launcher.openStore(a.pkg) })
                    }
                },
            )
        }
    }
}
