package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.DashboardAt
import org.zalvotix.admin.oneapp.DashboardLink
import org.zalvotix.admin.oneapp.Dashboards

/** Your dashboards on [s]. */
fun dashboardsOn(c: Controller, s: Server): List<DashboardLink> = c.pair.allDashboards().filter { it.server.id == s.id }.map { it.dash }

/** The single dashboard, or null when there are none or several. */
fun loneDashboard(c: Controller): DashboardAt? = Dashboards.lone(c.servers, c.pair.allDashboards())

/** Loads every server's dashboards, again whenever the list of servers changes. */
@Composable
fun LoadDashboards(c: Controller) {
    // The effect is keyed on the list of server ids, so dashboards reload when a server is added,
    // removed or reordered, but not when another field of a server changes.
    val ids = c.servers.map { it.id }
    LaunchedEffect(ids) { c.pair.loadAllDashboards() }
}

/** One dashboard as a chip; tapping it opens that dashboard. */
@Composable
fun DashboardChip(c: Controller, s: Server, d: DashboardLink) =
    MetaChip(d.name, dashboardIcon(d.icon), Lp.cyan, onClick = { c.pair.openDashboard(s, d) }, height = 36.dp)

/** A row of dashboard chips on one server. */
@Composable
fun DashboardStrip(c: Controller, s: Server, list: List<DashboardLink>, modifier: Modifier = Modifier) {
    // An empty list draws nothing, not even an empty FlowRow with its description.
    if (list.isEmpty()) return
    FlowRow(
        modifier.fillMaxWidth().semantics { contentDescription = "Dashboards on ${s.name}" },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { for (d in list) DashboardChip(c, s, d) }
}

/** One full-width button per dashboard, each opening that dashboard. */
@Composable
fun DashboardLines(c: Controller, s: Server, list: List<DashboardLink>, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (d in list) {
            val shape = RoundedCornerShape(12.dp)
            // Clipping comes before clickable so the press ripple stays inside the rounded
            // corners.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 46.dp).clip(shape)
                    .background(Lp.cyan.copy(alpha = 0.12f))
                    .clickable(onClickLabel = "Open ${d.name}", role = Role.Button) { c.pair.openDashboard(s, d) }
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both icons are decorative; the row is read out by its name and its click label.
                Icon(dashboardIcon(d.icon), contentDescription = null, modifier = Modifier.size(18.dp), tint = Lp.cyan)
                Spacer(Modifier.width(10.dp))
                Text(
                    d.name,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold, fontSize = 15.sp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Icon(LpIcons.arrowRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = Lp.cyan)
            }
        }
    }
}

/** A card for the only dashboard: tapping the card or its button opens it. */
@Composable
fun LoneDashboardCard(c: Controller, at: DashboardAt) = LpCard {
    // The clip comes before clickable so the ripple follows the card's rounded corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .clickable(onClickLabel = "Open ${at.dash.name}", role = Role.Button) {
                c.pair.openDashboard(at.server, at.dash)
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ServerAppIcon(at.server.id, "dashy", 56.dp) {
            Icon(dashboardIcon(at.dash.icon), contentDescription = null)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(at.dash.name, style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("Your dashboard on ${at.server.name}", style = MaterialTheme.typography.bodySmall, color = Lp.muted, maxLines = 2)
        }
    }
    VSpace(14)
    // The button names the dashboard it opens.
    PrimaryButton("Open ${at.dash.name}", LpIcons.arrowRight, { c.pair.openDashboard(at.server, at.dash) }, Modifier.fillMaxWidth())
}

/**
 * Every dashboard on every server, grouped by server.
 *
 * Renders nothing when there are no dashboards.
 */
@Composable
fun AllDashboardsCard(c: Controller, title: String? = "Your dashboards") {
    val all = c.pair.allDashboards()
    // This returns before PageCard, so no empty card with a zero count is drawn.
    if (all.isEmpty()) return
    // groupBy keeps first-appearance order of the servers.
    val byServer = all.groupBy { it.server.id }
    PageCard(LpIcons.grid, title, plural(all.size, "dashboard")) {
        for (list in byServer.values) {
            // groupBy never makes an empty group, so first() never throws.
            val s = list.first().server
            // With more than one server, each group is headed by its server.
            if (byServer.size > 1) Row(
                Modifier.padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ServerIcon(s, 24.dp)
                Spacer(Modifier.width(8.dp))
                Text(s.name, style = MaterialTheme.typography.titleSmall, color = Lp.muted, maxLines = 1)
            }
            DashboardRows(c, s, list.map { it.dash })
        }
    }
}

/**
 * Whether the app opens on a dashboard when it starts, and which one.
 *
 * The title shows the dashboard's name when one will open, else "Home".
 */
@Composable
fun DashboardStartCard(c: Controller) {
    val all = c.pair.allDashboards()
    val st = c.settings
    val on = c.pair.startShownOn()
    val pick = Dashboards.startChoice(st.startDashboard, all)
    LpCard {
        CardTitle(
            LpIcons.home,
            "When the app starts",
            when {
                // Home is shown both when the switch is off and when no dashboard matches the
                // saved choice.
                !on -> "Home"
                pick == null -> "Home"
                else -> pick.dash.name
            },
        )
        SwitchRow(
            LpIcons.home,
            "Open my dashboard when the app starts",
            if (c.wide) "It opens as a tab of its server" else "Back from it leaves the app",
            on,
            { c.pair.setDashboardAtStart(it) },
            true,
            // Can be switched on only when there is a dashboard; switching off always works.
            all.isNotEmpty() || on,
        )
        // The picker appears only while the switch is on and there are at least two dashboards.
        if (on && all.size > 1) {
            // Name the server only when the dashboards span more than one.
            val servers = all.map { it.server.id }.distinct().size
            PickRow(
                LpIcons.grid,
                "Which dashboard",
                "The one that opens",
                // Until a dashboard is picked, offer an empty choice first.
                buildList {
                    // The empty key matches pick?.key.orEmpty() below, so the placeholder shows as
                    // selected. The change handler ignores an empty key, so the placeholder is
                    // never saved.
                    if (pick == null) add(PickOption("", "Choose one", LpIcons.grid))
                    for (at in all) add(
                        PickOption(
                            at.key,
                            if (servers > 1) "${at.dash.name} · ${at.server.name}" else at.dash.name,
                            dashboardIcon(at.dash.icon),
                        ),
                    )
                },
                pick?.key.orEmpty(),
                { key -> if (key.isNotEmpty()) c.updateSettings(c.settings.copy(startDashboard = key)) },
            )
        }
        when {
            !on -> Unit
            // A null setting means nothing was ever chosen. A non-null setting with no match falls
            // to the next branch, where the chosen dashboard is gone. When there are no
            // dashboards, neither note shows.
            pick == null && all.isNotEmpty() && st.startDashboard == null ->
                NoteLine("Choose which dashboard opens. Until you do, the app opens on Home.", Lp.cyan, LpIcons.infoCircle)
            // A chosen dashboard that is gone says so.
            pick == null && all.isNotEmpty() -> NoteLine(
                "The dashboard you chose is gone, so the app opens on Home. Pick another above.",
                Lp.amber, LpIcons.infoCircle,
            )
        }
        // This shows whether or not the switch is on.
        if (all.isEmpty())
            NoteLine("None of your servers has a dashboard for you yet.", Lp.muted, LpIcons.infoCircle)
    }
}

@Composable
fun DashboardsScreen(c: Controller) {
    LoadDashboards(c)
    Column(Modifier.fillMaxSize()) {
        Page {
            Header("Your dashboards", "On all your servers", { c.goBack() }, LpIcons.grid)
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // AllDashboardsCard draws nothing when there are no dashboards, so the screen
                // shows its own empty text instead.
                if (c.pair.allDashboards().isEmpty()) LpCard {
                    Text("None of your servers has a dashboard for you yet.", style = MaterialTheme.typography.bodyMedium, color = Lp.muted)
                } else AllDashboardsCard(c, "Dashboards")
            }
        }
    }
}

/**
 * Opens the chosen dashboard when the app starts, if that is wanted.
 *
 * Waits until the intro, the terms and the VPN gate are out of the way, then retries
 * opening until it succeeds, marking the opening state while it does.
 */
@Composable
fun DashboardAtStart(c: Controller) = androidx.compose.runtime.LaunchedEffect(Unit) {
    // When no start dashboard is wanted, the start is marked decided at once and nothing is
    // loaded.
    if (!c.pair.startWanted()) { c.pair.startDecided = true; return@LaunchedEffect }
    // This polls every 300 ms until the intro, the terms and the VPN gate are all gone.
    while (c.introStage != Controller.IntroStage.NONE || c.termsGate || c.vpnGateShown) delay(300)
    c.pair.loadAllDashboards()
    // The start time is taken once, so every retry below passes the same t0.
    val t0 = c.p.now()
    c.pair.startOpening = true
    // The finally block clears the opening state even if the effect is cancelled or openAtStart
    // throws.
    try {
        // This retries every 250 ms with no limit of its own. It ends only when openAtStart
        // returns true or the effect is cancelled.
        while (!c.pair.openAtStart(t0)) delay(250)
    } finally { c.pair.startOpening = false }
}

/**
 * Full-screen wait shown while [DashboardAtStart] opens the dashboard, with a way back
 * to Home.
 */
@Composable
fun StartOpening(c: Controller) =
    Box(
        Modifier.fillMaxSize().background(Lp.night)
            // Swallow taps so nothing underneath reacts.
            .pointerInput(Unit) { detectTapGestures {} },
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            LoadingDot(size = 28.dp)
            Text("Opening your dashboard", color = Lp.ink, fontSize = 15.sp)
            // This sets the same two flags DashboardAtStart sets: the start is marked decided and
            // the opening state is cleared.
            TextButton(onClick = { c.pair.startDecided = true; c.pair.startOpening = false }) {
                Text("Go back to Home")
            }
        }
    }
