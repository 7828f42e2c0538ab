/*
 * AddDeviceCard renders one card in two phases, and which one shows depends only on whether
 * c.devices.flow is null. While it is null, a form gathers a name, a platform key, an optional
 * owner, a set of server ids and a Mullvad choice in remembered state, then hands them to hub.add.
 * Once a flow exists, the card lists the flow's rows with a state icon and message, followed by
 * any Mullvad, failure and warning notes. The form reads server candidates from the devices hub
 * and the Mullvad account from the providers store.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.RowState
import org.zalvotix.admin.health.People

// ── add a device: a name, what it runs, and which servers it may reach ──

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AddDeviceCard(
    c: Controller,
    preselect: String?,
    people: List<People.Person> = emptyList(),
    close: () -> Unit,
) {
    val hub = c.devices
    var name by remember { mutableStateOf("") }
    var platform by remember { mutableStateOf("android") }
    // Holds server ids, not names; as a snapshot list, each add or remove recomposes the switches
    // and the submit button.
    val picked = remember { mutableStateListOf<String>() }
    var mullvad by remember { mutableStateOf(false) }
    // Null means "No one"; otherwise it holds a person's username rather than the display name
    // shown on the chip.
    var person by remember { mutableStateOf<String?>(null) }
    // Read again on every recomposition, so the list tracks the hub's current candidates.
    val cands = hub.candidates()

    // Pick a default set of servers once, while nothing is picked yet.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once per entry into composition, and the empty
        // check keeps any ticks already made. For example, with preselect "s2" and ok servers [s1,
        // s2], picked becomes [s2]; with preselect "s3", which is not in ok, picked becomes [s1,
        // s2].
        if (picked.isEmpty()) {
            // Only candidates whose ok flag is true count, matching the switches below, which stay
            // disabled for the others.
            val ok = hub.candidates().filter { it.ok }.map { it.server.id }
            // Tick the one you came from when it can take a device; otherwise
            // every server that can take it.
            picked += if (preselect != null && preselect in ok) listOf(preselect) else ok
        }
    }

    // Copying the property into a local val lets the null check below smart-cast flow for the
    // progress branch.
    val flow = hub.flow
    LpCard(Modifier, true) {
        CardTitle(LpIcons.plus, "Add a device", flow?.name ?: "A phone, a laptop, anything with WireGuard")
        VSpace(10)

        if (flow == null) {
            LpField("Name", name, { name = it }, placeholder = "For example alex-phone")
            VSpace(10)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The first value of each pair is stored in platform and passed to hub.add; the
                // second is only the chip label.
                listOf("android" to "Android", "ios" to "iPhone", "linux" to "Linux",
                    "windows" to "Windows", "macos" to "Mac", "other" to "Other").forEach { (key, label) ->
                    ChoiceChip(label, platformIcon(key), platform == key) { platform = key }
                }
            }
            VSpace(12)

            // The owner chooser appears only when the card was opened with a preselected server
            // and people is non-empty; otherwise person stays null.
            if (preselect != null && people.isNotEmpty()) {
                VSpace(12); Text("Whose device is it?", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ChoiceChip("No one", LpIcons.shield, person == null) { person = null }
                    for (p in people) {
                        ChoiceChip(p.name, LpIcons.user, person == p.username) {
                            person = p.username
                        }
                    }
                }
            }
            VSpace(12)
            Text("Servers it can reach", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            if (cands.isEmpty()) Text("Add a server first.", style = MaterialTheme.typography.bodyMedium)
            cands.forEach { cd ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        OneLine(cd.server.name, MaterialTheme.typography.bodyLarge)
                        cd.why?.let { Text(it, color = Lp.amber, style = MaterialTheme.typography.bodySmall) }
                    }
                    // The third argument enables the switch only when cd.ok is true, so a
                    // candidate with a why message can be seen but not ticked.
                    LpSwitch(picked.contains(cd.server.id), { on ->
                        if (on) picked.add(cd.server.id) else picked.remove(cd.server.id) }, cd.ok, cd.server.name)
                }
            }
            // The Mullvad account is the one saved on the Providers page.
            val account = c.providers.stored("mullvad")?.get("account").orEmpty()
            VSpace(8)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Send everything else through Mullvad", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        if (account.isBlank()) "Connect Mullvad in Providers first (it uses one of your account's five device slots)."
                        else "Uses your saved Mullvad account. Your servers still go straight to your servers.",
                        color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                }
                // With no saved account, the switch is disabled.
                LpSwitch(mullvad, { mullvad = it }, !account.isBlank(), "Send everything else through Mullvad")
            }

            VSpace(14)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The button is enabled only with a non-blank name and either at least one picked
                // server or Mullvad on; a Mullvad-only device with no servers is allowed.
                PillButton("Add it", LpIcons.check,
                    {
                        // An off Mullvad switch is sent as an empty account string, and fromServer
                        // passes along the preselected server id or null.
                        hub.add(
                            name = name.ifBlank { "device" },
                            platform = platform,
                            serverIds = picked.toList(),
                            mullvadAccount = if (mullvad) account else "",
                            personName = person,
                            fromServer = preselect,
                        )
                    },
                    modifier = Modifier.weight(1f), style = PillStyle.FILLED,
                    enabled = name.isNotBlank() && (picked.isNotEmpty() || mullvad))
                PillButton("Cancel", null, close, Modifier, style = PillStyle.OUTLINED)
            }
        } else {
            flow.rows.forEach { r ->
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Any state other than DONE, FAILED or SKIPPED falls to the clock icon and
                    // cyan tone.
                    val icon = when (r.state) {
                        RowState.DONE -> LpIcons.checkCircle
                        RowState.FAILED -> LpIcons.alert
                        RowState.SKIPPED -> LpIcons.pause
                        else -> LpIcons.clock
                    }
                    val tone = when (r.state) {
                        RowState.DONE -> Lp.green
                        RowState.FAILED -> Lp.red
                        RowState.SKIPPED -> Lp.faint
                        else -> Lp.cyan
                    }
                    Icon(icon, null, Modifier.size(18.dp), tone)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        OneLine(r.name, MaterialTheme.typography.bodyLarge)
                        if (r.message.isNotBlank())
                            // Blank messages are skipped; a FAILED row shows its message in red,
                            // and every other state in muted grey.
                            Text(r.message,
                                color = if (r.state == RowState.FAILED) Lp.red else Lp.muted,
                                style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            if (flow.mullvad.isNotBlank()) IconRow(LpIcons.shield, Lp.cyan, flow.mullvad)
            if (flow.failed.isNotBlank()) NoteLine(flow.failed, Lp.red, LpIcons.warn)
            flow.warnings.forEach { VSpace(6); NoteLine(it, Lp.amber, LpIcons.warn) }
            // The button appears only after the flow reports done.
            if (flow.done) {
                VSpace(10)
                PillButton(if (flow.device != null) "Show its config" else "Close", null,
                    {
                        // When no device was produced, close runs with hub.flow left set. When one
                        // was produced, hub.flow is cleared before close, so the next card opens
                        // on the form.
                        if (flow.device == null) close()
                        else { hub.flow = null; close() }
                    }, Modifier, style = PillStyle.OUTLINED)
            }
        }
    }
}
