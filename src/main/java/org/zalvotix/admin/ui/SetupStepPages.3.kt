package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.plural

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
            subtitle = "It reaches ${s.name} from anywhere, privately.",
            tone = Lp.green,
        )
    } else {
        PageState(
            icon = LpIcons.phone,
            title = "Reach ${s.name} from anywhere",
            subtitle = "Put this $here on the server's private network.",
        )
    }

    // This device counts once it is on the network, even before the server lists it.
    val count = others.size + if (up && others.isEmpty()) 1 else 0
    PageCard(
        icon = LpIcons.users,
        kicker = "Devices",
        title = if (count == 0) "None yet" else "${count.plural("device")} on the network",
        tone = Lp.cyan,
    ) {
        // This device first, then the server's other devices.
        PageRow(
            icon = if (here == "phone") LpIcons.phone else LpIcons.monitor,
            title = "This $here",
            subtitle = if (up) "On the private network" else "Not on it yet",
            tone = if (up) TileTone.GREEN else TileTone.BLUE,
            badges = listOf((if (up) "Connected" else "Not connected") to (if (up) Lp.green else Lp.amber)),
            trailing = {
                if (up) LpIcon(LpIcons.check, null, Modifier.size(LpIcon.SIZE), Lp.green)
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
                badges = listOf(DeviceWords.tag(on, false)),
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
            c, onClose = { adding = false },
            serverId = s.id,
        )
    }

    WalkNext(c)
}
