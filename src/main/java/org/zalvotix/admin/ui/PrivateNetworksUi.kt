/*
 * Draws a scrollable screen about the partner VPN app and the private network it holds for each
 * server, with all state held in the hub at c.networks. While the screen is composed, the hub is
 * flagged as watching and asked to look. Reading hub.rev makes each hub change recompose the
 * screen. A pending autoSecure id is used once: it is cleared, then joinAndConnect runs with
 * securing set until its callback clears securing and either marks the handoff or shows the error.
 * A single status card chosen by priority comes first, then a setup card, the network rows and an
 * open button.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.NetState
import org.zalvotix.admin.platform.PartnerState

/** Everything that has to do with handing a private network to LibreVPN. */
@Composable
fun PrivateNetworksScreen(c: Controller) {
    val hub = c.networks
    // Watch the partner app only while this screen is shown.
    DisposableEffect(Unit) {
        hub.watching = true
        // watching is set before look() and reset in onDispose, so the flag is true only while
        // this screen is in composition.
        hub.look()
        onDispose { hub.watching = false }
    }
    // Read so the screen recomposes when the hub changes.
    hub.rev
    val autoSecure = hub.autoSecure
    LaunchedEffect(autoSecure) {
        val target = hub.autoSecure ?: return@LaunchedEffect
        // Cleared before any work so the same request can't start twice. An id that matches no
        // server is dropped without a message.
        hub.autoSecure = null
        val server = c.servers.firstOrNull { it.id == target } ?: return@LaunchedEffect
        hub.securing = server.id
        // handed is reset here and only set to true again by a callback that receives no error.
        hub.handed = false
        hub.joinAndConnect(server) { err ->
            hub.securing = null
            // securing is cleared on both outcomes; a non-null err is shown through c.say.
            if (err == null) hub.handed = true else c.say(err, true)
        }
    }
    val state = hub.partner
    val rows = hub.rows()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.pagePadding, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
    ) {
        // The state of the thing, in plain words.
        when {
            // The first branch that matches wins. For example, an installed app that isn't allowed
            // yet, with blockedBy also set, shows only the "Allow" card.
            state == PartnerState.NONE -> {
                StatusCard(
                    Tone.WARN,
                    "LibreVPN isn't installed",
                    "It holds your servers' private networks",
                    LpIcons.warn,
                    action = {
                        PillButton(
                            "Install",
                            LpIcons.download,
                            onClick = { c.installLibreVpn() },
                            style = PillStyle.POSITIVE,
                        )
                    },
                )
            }
            state == PartnerState.HERE -> {
                StatusCard(
                    Tone.WARN,
                    "Allow LibreVPN",
                    "Open it once to let it be the VPN",
                    LpIcons.warn,
                    action = {
                        PillButton(
                            "Open LibreVPN",
                            LpIcons.libreVpn,
                            onClick = { c.p.networks.openPartner(true) },
                            style = PillStyle.PRIMARY,
                        )
                    },
                )
            }
            hub.blockedBy != null -> {
                StatusCard(
                    Tone.WARN,
                    "Another VPN app is in the way",
                    hub.blockedNotice().orEmpty(),
                    LpIcons.warn,
                )
            }
            // What the engine last said went wrong.
            hub.lastError != null -> StatusCard(Tone.WARN, "LibreVPN reports a problem", hub.lastError, LpIcons.warn)
            // The isNotEmpty guard matters because all() is true for an empty list; without it, no
            // networks would read as "Connected".
            rows.isNotEmpty() && rows.all { hub.state(it) == NetState.Done } -> {
                StatusCard(
                    Tone.GOOD,
                    "Connected",
                    if (rows.size == 1) "1 private network" else "${rows.size} private networks",
                    LpIcons.checkCircle,
                )
            }
            else -> StatusCard(
                Tone.GOOD,
                "LibreVPN is on",
                if (rows.isEmpty()) "No private network yet" else "Looking at your networks",
                LpIcons.shield,
            )
        }

        // What we are doing right now.
        hub.securing?.let { id ->
            val name = c.servers.firstOrNull { it.id == id }?.name ?: "The server"
            // Shown in addition to the status card while securing holds an id; an id with no
            // matching server falls back to "The server".
            StatusCard(
                Tone.GOOD,
                "Setting up",
                "$name's private network, for LibreVPN",
                LpIcons.shield,
            )
        }

        // The networks as LibreVPN reports them, with their state.
        if (rows.isNotEmpty()) {
            LpCard {
                CardTitle(LpIcons.globe, "Your servers", "As LibreVPN reports them")
                rows.forEachIndexed { i, row ->
                    val st = hub.state(row)
                    SRow(
                        icon = LpIcons.server,
                        title = row.title,
                        line = when (st) {
                            is NetState.Wrong -> "${st.label}: ${st.what}"
                            is NetState.Blocked -> "${st.label}: ${st.what}"
                            else -> st.label
                        },
                        first = i == 0,
                        tint = when (st) {
                            // Green only for Done and faint only for Off; Connecting, Wrong,
                            // Blocked and any other state get amber.
                            NetState.Done -> Lp.green
                            NetState.Off -> Lp.faint
                            else -> Lp.amber
                        },
                    ) { NetRowDetail(st) }
                    // Where this server's network uses the same addresses as another one.
                    c.servers.firstOrNull { it.id == row.serverId }?.let { RangeClashNote(c, it) }
                }
            }
        }

        // Hidden only when the app is missing, where the first card offers Install instead.
        if (state != PartnerState.NONE) {
            PrimaryButton("Open LibreVPN", LpIcons.libreVpn, onClick = { c.p.networks.openPartner(false) })
        }
    }
}

/** A network row's mark: a tick once connected, a cross when it is wrong or blocked, a spinner
 *  while it connects, and nothing while it is off or only found. */
@Composable
private fun NetRowDetail(st: NetState) {
    when (st) {
        NetState.Done -> StateMark(true, 22)
        is NetState.Wrong, is NetState.Blocked -> StateMark(false, 22)
        // The spinner is drawn at 18dp, a little smaller than the 22 passed to the marks; Off and
        // any other state fall to else and draw nothing.
        NetState.Connecting -> androidx.compose.material3.CircularProgressIndicator(
            Modifier.size(18.dp), color = Lp.cyan, strokeWidth = 2.dp,
        )
        else -> Unit
    }
}
