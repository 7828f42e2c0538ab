/*
 * Compose UI for refreshing device keys. KeyRefreshRow draws one VPN device's row from the
 * controller's keyRefresh hub, and SshKeyRefreshCard lists every enrolled device's SSH key from
 * sshRefresh. Both read the hub's running, steps and status on each recomposition and open a
 * ConfirmDialog through local state. On confirm, this device's key is refreshed in a coroutine and
 * any returned text is kept as an error; for another device the code calls request instead. The
 * SSH card's schedule picker reads and writes the days of keyRefresh, so both cards share one
 * schedule.
 */
package org.zalvotix.admin.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.RefreshStep
import org.zalvotix.admin.health.KeyAge
import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.vpn.VpnDevice

/** One device's VPN key row: refresh it (if it's this device) or ask (if another), refresh-mode and
 *  schedule controls (when [settings] is set), and live per-server progress. */
@Composable
fun KeyRefreshRow(c: Controller, d: VpnDevice, settings: Boolean = false) {
    val hub = c.keyRefresh
    val scope = rememberCoroutineScope()
    val mine = hub.isThisDevice(d)
    // True only while the hub is running for this device; a refresh of another device leaves this
    // row idle, but its button is still disabled through hub.running.
    val working = hub.running && hub.device == d.id
    // Keyed on d.id, so the dialog flag and error text start fresh when the row is composed for a
    // different device.
    var ask by remember(d.id) { mutableStateOf(false) }
    var error by remember(d.id) { mutableStateOf("") }
    c.settings

    VSpace(12)
    // The button is enabled only when no refresh runs and refreshRequestedAt is 0; any nonzero
    // time disables it, so a device already asked cannot be asked again from here.
    ListRowItem(
        icon = LpIcons.key,
        tint = if (hub.due(d)) Lp.amber else Lp.cyan,
        first = true,
        lines = {
            OneLine("VPN key", style = MaterialTheme.typography.bodyLarge)
            Text(hub.status(d), color = if (hub.due(d)) Lp.amber else Lp.faint,
                style = MaterialTheme.typography.bodySmall)
            if (working || (hub.device == d.id && hub.steps.isNotEmpty() && !hub.running)) {
                // Steps appear while this device is refreshing, and also after the run ends if the
                // hub still names this device and holds steps, so the last outcome stays visible.
                hub.steps.forEach { st ->
                    Text("${st.server.name}: " + when (st.state) {
                            // A FAILED step shows its own note in place of a fixed label.
                            RefreshStep.State.DONE -> "New key works"
                            RefreshStep.State.FAILED -> st.note
                            RefreshStep.State.WORKING -> "Switching…"
                            RefreshStep.State.WAITING -> "Waiting"
                            RefreshStep.State.SKIPPED -> "Not changed"
                        },
                        color = when (st.state) {
                            // SKIPPED and WAITING fall to the faint colour.
                            RefreshStep.State.DONE -> Lp.green
                            RefreshStep.State.FAILED -> Lp.red
                            RefreshStep.State.WORKING -> Lp.cyan
                            else -> Lp.faint
                        },
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        chip = {
            if (working) Tag("Refreshing…", Lp.cyan)
            else PillButton(
                if (mine) "Refresh key" else "Ask to refresh",
                icon = LpIcons.refresh, modifier = Modifier, style = PillStyle.TONAL,
                enabled = !hub.running && d.refreshRequestedAt == 0L,
                onClick = { ask = true },
            )
        },
    )
    // Holds only what this row's own refresh returned.
    if (error.isNotBlank()) { VSpace(6); NoteLine(error, color = Lp.amber, icon = LpIcons.warn) }
    // The hub's message appears only under the device it last worked on, and only once that run
    // has stopped.
    if (hub.message.isNotBlank() && hub.device == d.id && !hub.running) {
        VSpace(6); NoteLine(hub.message, color = Lp.amber, icon = LpIcons.warn)
    }

    // Settings mode adds the per-device mode picker and the schedule picker, which takes no
    // device.
    if (settings) {
        VSpace(8)
        PickerRow(
            label = "Refresh", title = "Who refreshes the key",
            options = modeOptions, current = hub.mode(d),
            onPick = { hub.setMode(d, it) },
        )
        VSpace(8)
        // Each KeyAge choice becomes a day option; a choice of 30, for example, is labelled "30
        // days".
        PickerRow(
            label = "Every", title = "Due after",
            options = KeyAge.CHOICES.map { PickOption(it, "$it days", LpIcons.clock) },
            current = hub.days(), onPick = { hub.setDays(it) },
        )
    }

    // On confirm the flag is cleared first, then this device runs hub.refresh; a null result sets
    // the error to "", which hides the note.
    if (ask) {
        ConfirmDialog(
            title = if (mine) "Refresh this device's VPN key?" else "Ask ${d.name} to refresh its key?",
            body = if (mine)
                "A new key is made here and each server switches to it, one at a time. The new key " +
                    "replaces the old one once it works, and the connection may pause for a second. If a " +
                    "server doesn't confirm it, the old key is back on that server."
            else
                "${d.name} makes the new key itself. It does it the next time its app runs, and you are " +
                    "told when it is done.",
            action = if (mine) "Refresh" else "Ask",
            onConfirm = {
                ask = false
                if (mine) scope.launch { error = hub.refresh(d) ?: "" } else hub.request(d)
            },
            onDismiss = { ask = false },
        )
    }
}

/** The SSH key refresh card: one row per enrolled device, flagged when its key is due. Refresh mode and
 *  schedule controls are shown for this device; refreshing another device asks it to refresh itself. */
@Composable
fun SshKeyRefreshCard(c: Controller) {
    val hub = c.sshRefresh
    val devices = c.settings.enrolled
    // With no enrolled devices nothing is drawn, not even the card.
    if (devices.isEmpty()) return
    val scope = rememberCoroutineScope()
    // Names the device whose dialog is open, and null means closed, so one dialog serves every
    // row.
    var ask by remember { mutableStateOf<EnrolledDevice?>(null) }
    // Not keyed per device, so a refresh error shows once below the whole list.
    var error by remember { mutableStateOf("") }

    LpCard {
        CardTitle(LpIcons.key, "Your devices' SSH keys", "The new key replaces the old one once it works") {}
        devices.forEachIndexed { i, d ->
            val mine = hub.isThisDevice(d)
            // Only the first row gets first = true.
            ListRowItem(
                icon = if (d.platform == "android") LpIcons.phone else LpIcons.server,
                tint = if (hub.due(d)) Lp.amber else Lp.cyan,
                first = i == 0,
                lines = {
                    OneLine(d.name + if (mine) " (this device)" else "", style = MaterialTheme.typography.bodyLarge)
                    Text("SSH key: " + hub.status(d), color = if (hub.due(d)) Lp.amber else Lp.faint,
                        style = MaterialTheme.typography.bodySmall)
                    if (mine && (hub.running || hub.steps.isNotEmpty())) {
                        // Progress appears only under this device's row, because the SSH hub's
                        // refresh takes no device and works only for this one.
                        hub.steps.forEach { st ->
                            Text(st.server.name + ": " + st.note.ifBlank {
                                    // A blank note falls back by state: WORKING shows "Adding the
                                    // new key…", and any other state shows "Waiting".
                                    if (st.state == RefreshStep.State.WORKING) "Adding the new key…" else "Waiting"
                                },
                                color = if (st.state == RefreshStep.State.FAILED) Lp.red else Lp.faint,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                },
                chip = {
                    if (hub.running && mine) Tag("Refreshing…", Lp.cyan)
                    else PillButton(
                        if (mine) "Refresh key" else "Ask to refresh",
                        icon = LpIcons.refresh, modifier = Modifier, style = PillStyle.TONAL,
                        enabled = !hub.running && d.refreshRequestedAt == 0L,
                        onClick = { ask = d },
                    )
                },
            )
        }
        if (error.isNotBlank()) {
            VSpace(8)
            NoteLine(error, color = Lp.amber, icon = LpIcons.warn)
        }

        // Refresh mode and schedule are shown only when one of the listed devices is this one.
        val me = devices.firstOrNull { hub.isThisDevice(it) }
        // The mode picker applies to the first listed device that is this one.
        if (me != null) {
            VSpace(10)
            PickerRow(
                label = "Refresh", title = "Who refreshes the key",
                options = modeOptions, current = hub.mode(me),
                onPick = { hub.setMode(me, it) },
            )
            VSpace(8)
            // The days come from keyRefresh, not sshRefresh, so this picker changes the same
            // schedule as the VPN row.
            PickerRow(
                label = "Every", title = "Due after",
                options = KeyAge.CHOICES.map { PickOption(it, "$it days", LpIcons.clock) },
                current = c.keyRefresh.days(), onPick = { c.keyRefresh.setDays(it) },
            )
        }
    }

    ask?.let { d ->
        val mine = hub.isThisDevice(d)
        // refresh() returns null on success, which clears the error; any returned text is shown as
        // the note under the list.
        ConfirmDialog(
            title = if (mine) "Refresh this device's SSH key?" else "Ask ${d.name} to refresh its SSH key?",
            body = if (mine)
                "A new key is added next to the old one on each server and proved there. The new key " +
                    "replaces the old one once it works; if a server doesn't accept it, nothing changes. " +
                    "Open terminals keep running."
            else
                "${d.name} makes the new key itself, the next time its app runs, and you are told when it is done.",
            action = if (mine) "Refresh" else "Ask",
            onConfirm = {
                ask = null
                if (mine) scope.launch { error = hub.refresh() ?: "" } else hub.request(d)
            },
            onDismiss = { ask = null },
        )
    }
}
