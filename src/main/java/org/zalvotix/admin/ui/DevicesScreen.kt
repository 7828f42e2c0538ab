/*
 * Provides small Compose helpers for the devices screen, drawing a QR code onto a fixed-size white
 * canvas and picking an icon from a platform string.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DevicesHub
import org.zalvotix.admin.app.RowState
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.health.People
import org.zalvotix.admin.qr.Qr
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.WgConfig

/**
 * Android package name of the WireGuard app.
 */
const val WIREGUARD = "com.wireguard.android"

/** Draws the QR code on a white square of the given size. */
@Composable
fun QrView(code: org.zalvotix.admin.qr.Qr.Code, size: Dp = 260.dp) {
    // The background modifier paints white behind the whole canvas before the draw block runs, so
    // any area the drawing leaves untouched still shows white.
    Canvas(Modifier.size(size).background(Color.White)) { drawModules(code, this) }
}

/** Phone icon for mobile platforms, terminal icon for everything else. */
internal fun platformIcon(p: String): ImageVector = when (p) {
    "android", "ios" -> LpIcons.phone
    else -> LpIcons.terminal
}

/*
 * AddDeviceCard renders one card in two phases, and which one shows depends only on whether
 * c.devices.flow is null. While it is null, a form gathers a name, a platform key, an optional
 * owner, a set of server ids and a Mullvad choice in remembered state, then hands them to hub.add.
 * Once a flow exists, the card lists the flow's rows with a state icon and message, followed by
 * any Mullvad, failure and warning notes. The form reads server candidates from the devices hub
 * and the Mullvad account from the providers store.
 */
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
                    ChoiceChip(label, platformIcon(key), platform == key, { platform = key })
                }
            }
            VSpace(12)

            // The owner chooser appears only when the card was opened with a preselected server
            // and people is non-empty; otherwise person stays null.
            if (preselect != null && people.isNotEmpty()) {
                VSpace(12); Text("Whose device is it?", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ChoiceChip("No one", LpIcons.shield, person == null, { person = null })
                    for (p in people) {
                        ChoiceChip(p.name, LpIcons.user, person == p.username, {
                            person = p.username
                        })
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
                            rawName = name.ifBlank { "device" },
                            platform = platform,
                            serverIds = picked.toList(),
                            mullvadAccount = if (mullvad) account else "",
                            person = person,
                            personServer = preselect,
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

/*
 * Draws one VPN device as a card. The card has a header that lists each server peer, a button that
 * shows or hides the config, a key refresh row, and amber notes for pending removals and overlaps.
 * When the card is open it also shows the generated config as a QR code, as text, and through
 * export actions. Only one card can be open at a time, because the open card's id is held in the
 * shared `c.devices.shown`. The switches and the status message of each card live in remembered
 * state keyed by device id. The config string is rebuilt on each composition from `hub.config` and
 * feeds the QR code, Copy, Save and the text panel. Results come back either through the card's
 * own note (`msg`) or through `c.say`.
 */
/**
 * `names` maps a server id to a display name. Wherever a lookup misses, the raw server id is shown
 * instead.
 */
@Composable
fun DeviceCard(
    c: Controller,
    d: VpnDevice,
    names: Map<String, String>,
) {
    val hub = c.devices
    // This compares one shared value against this card's id, so opening this card closes any other
    // card that was open.
    val open = hub.shown == d.id
    // These states are keyed by `d.id`, so they start fresh if this composable is reused for a
    // different device.
    val home = remember(d.id) { mutableStateOf(false) }
    val showText = remember(d.id) { mutableStateOf(false) }
    val confirm = remember(d.id) { mutableStateOf(false) }
    // An empty string means no note is shown, because the check near the end tests `isNotBlank`.
    val msg = remember(d.id) { mutableStateOf("") }
    val clip = LocalClipboardManager.current

    // The config is built only for the open card, so collapsed cards never call `hub.config`. A
    // null result is treated further down as this device not holding the key. Example: a device
    // with peers on servers A and B and the home switch on passes {A, B}; with the switch off it
    // passes an empty set.
    val conf =
        if (open) {
            // With "home network only" on, every server of the device is given its home address.
            val lanFor = if (home.value) d.peers.map { it.serverId }.toSet() else emptySet()
            hub.config(d, lanFor)
        } else {
            null
        }

    LpCard() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(platformIcon(d.platform), Lp.cyan, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                OneLine(d.name, MaterialTheme.typography.titleMedium)
                Text(
                    d.peers.joinToString(", ") { "${names[it.serverId] ?: it.serverId} ${it.address}" }
                        .ifBlank { "No server yet" } +
                        (d.mullvad?.let { " \u00b7 Mullvad" } ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        VSpace(10)
        PillButton(
            if (open) "Hide" else "Show config",
            LpIcons.qr,
            onClick = { hub.shown = if (open) null else d.id },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.OUTLINED,
        )
        VSpace(6)
        KeyRefreshRow(c, d)
        // `revokePending` holds server ids that are still waiting for removal, named through
        // `names` like the peers are.
        if (d.revokePending.isNotEmpty()) {
            VSpace(8)
            NoteLine(
                "Not taken off ${d.revokePending.joinToString(", ") { names[it] ?: it }} yet.",
                Lp.amber,
                LpIcons.warn,
            )
        }
        // Each string returned by `overlaps` becomes its own warning line, and these show even
        // while the card is collapsed.
        WgConfig.overlaps(d, names).forEach { w ->
            VSpace(8)
            NoteLine(w, Lp.amber, LpIcons.warn)
        }

        // A collapsed card stops here. The QR code, the export actions, the other-server chips and
        // the remove button appear only when the card is open.
        if (!open) return@LpCard

        VSpace(12)
        // With no config, only the lock note is shown: there is no QR code, no text and no export
        // action.
        if (conf == null) {
            NoteLine(
                "This device doesn't hold this connection's key.",
                Lp.amber,
                LpIcons.lock,
            )
        } else {
            Row(verticalAlignment = Alignment.Top) {
                val code =
                    remember(conf) {
                        // The QR code is remembered per config string, so it is re-encoded only
                        // when the text changes, for example when the home switch flips.
                        // `runCatching` turns an encoding failure, such as data too large, into
                        // null, which shows the too-big note. Level L is the lowest QR error
                        // correction and leaves the most room for data.
                        runCatching { Qr.encode(conf.encodeToByteArray(), Qr.Ecc.L) }.getOrNull()
                    }
                if (code != null) {
                    QrView(code, 240.dp)
                } else {
                    NoteLine(
                        "This config is too big for a QR code. Use the file.",
                        Lp.amber,
                        LpIcons.warn,
                    )
                }
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "Scan it with the official WireGuard app (Add tunnel, Scan from QR code).",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    VSpace(8)
                    Text(
                        "The QR code holds this device's private key. Show it only to the " +
                            "device.",
                        color = Lp.amber,
                        style = MaterialTheme.typography.bodySmall,
                    )

                    VSpace(10)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Home network only",
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Flipping the switch changes `home`, which changes `lanFor` and so
                        // `conf`. That in turn re-keys the remembered QR code.
                        LpSwitch(home.value, { home.value = it }, label = "Home network only")
                    }
                    Text(
                        "Uses each server's address on your home network, for a device " +
                            "that never leaves the house.",
                        color = Lp.faint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            VSpace(12)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                PillButton(
                    "Copy",
                    LpIcons.copy,
                    onClick = {
                        clip.setText(AnnotatedString(conf))
                        c.say("Copied. Paste it somewhere private; it holds the key.")
                    },
                    modifier = Modifier,
                    style = PillStyle.TONAL,
                )
                if (c.p.files.available) {
                    PillButton(
                        "Save .conf",
                        LpIcons.download,
                        onClick = {
                            c.p.files.pickSave(hub.fileName(d)) { path ->
                                if (path != null) {
                                    // Any exception from `write` is caught and reported through
                                    // `c.say`, with the extra `true` argument, instead of escaping
                                    // the click handler.
                                    runCatching { c.p.files.write(path, conf) }
                                        .onSuccess {
                                            c.say(
                                                "Saved ${c.p.files.label(path)}. Delete it " +
                                                    "once the device has it.",
                                            )
                                        }
                                        .onFailure { c.say("Couldn't save the file.", true) }
                                }
                            }
                        },
                        modifier = Modifier,
                        style = PillStyle.TONAL,
                    )
                }
                if (c.p.networks.available) {
                    // This decides between two buttons by comparing this device's id with
                    // `c.networks.me()`. Both branches switch to the Networks screen after their
                    // call.
                    val isMine = c.networks.me()?.id == d.id
                    if (isMine) {
                        PillButton(
                            "Connect here",
                            LpIcons.shield,
                            onClick = {
                                c.networks.connectAll()
                                c.screen = Screen.Networks
                            },
                            modifier = Modifier,
                            style = PillStyle.FILLED,
                        )
                    } else {
                        PillButton(
                            "Use on this device",
                            LpIcons.shield,
                            onClick = {
                                c.networks.useDevice(d)
                                c.screen = Screen.Networks
                            },
                            modifier = Modifier,
                            style = PillStyle.TONAL,
                        )
                    }
                }
                if (c.p.device.canTerminal) {
                    PillButton(
                        "Add to the system's VPNs",
                        LpIcons.terminal,
                        onClick = { hub.addToThisComputer(d) { msg.value = it } },
                        modifier = Modifier,
                        style = if (c.p.networks.available) PillStyle.OUTLINED else PillStyle.TONAL,
                    )
                }
                if (c.p.device.kind == "android") {
                    // The installed check changes only the label. Both labels run the same
                    // `handOff`, whose returned string becomes the card's note.
                    val installed = c.p.launcher.installed("com.wireguard.android")
                    PillButton(
                        if (installed) "Use the WireGuard app" else "Get WireGuard",
                        LpIcons.external,
                        onClick = { msg.value = hub.handOff(d) },
                        modifier = Modifier,
                        style = PillStyle.OUTLINED,
                    )
                }
                PillButton(
                    if (showText.value) "Hide the text" else "Show the text",
                    null,
                    onClick = { showText.value = !showText.value },
                    modifier = Modifier,
                    style = PillStyle.OUTLINED,
                )
            }
            if (msg.value.isNotBlank()) {
                VSpace(8)
                NoteLine(msg.value, Lp.cyan, LpIcons.infoCircle)
            }
            if (showText.value) {
                VSpace(8)
                // This shows the raw config text, private key included, for manual copying.
                InsetPanel { MonoBlock(conf) }
            }
        }

        VSpace(12)
        // Only candidates that are ok and that this device has no peer on yet become chips.
        // Example: candidates A ok, B ok and C not ok, with the device already on A, leave a
        // single chip for B.
        val more = hub.candidates().filter { it.ok && d.peers.none { p -> p.serverId == it.server.id } }
        if (more.isNotEmpty()) {
            Text(
                "Add it to another server",
                style = MaterialTheme.typography.bodySmall,
                color = Lp.faint,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                more.forEach { cd ->
                    ChoiceChip(
                        cd.server.name,
                        LpIcons.plus,
                        selected = false,
                        onClick = {
                            hub.addServer(d, cd.server.id) { err ->
                                msg.value =
                                    err ?: "Added to ${cd.server.name}. Its config has changed: " +
                                        "scan or import it again."
                            }
                        },
                        server = cd.server,
                    )
                }
            }
            VSpace(10)
        }

        // This only opens the confirm dialog; the removal itself starts from the dialog's confirm
        // action.
        PillButton(
            "Remove from every server",
            LpIcons.trash,
            onClick = { confirm.value = true },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.DANGER,
        )
    }

    // The dialog is composed outside `LpCard` and is driven only by the per-device `confirm` flag.
    if (confirm.value) {
        val title = "Remove ${d.name}?"
        // This lists the servers the device is on by name, or says "every server" when it has no
        // peers.
        val joined = d.peers.joinToString(", ") { names[it.serverId] ?: it.serverId }.ifBlank { "every server" }
        val text = "${d.name} is taken off $joined at once and its key is deleted here. " +
            "Any phone or computer that holds its config stops working. " +
            "Servers that can't be reached are tried again from this page."
        val label = "Remove everywhere"
        ConfirmDialog(
            title,
            text,
            label,
            {
                // The dialog is closed first, and an interim note is set so there is feedback
                // before `revoke` calls back.
                confirm.value = false
                msg.value = "Removing ${d.name} from every server. Unreachable servers are kept for retrying."
                // An error string from `revoke` replaces the interim note unchanged. On success,
                // the wording depends on the peer count in `d` as captured by this composition:
                // more than one peer gives the "every server reached" message.
                hub.revoke(d.id) { err ->
                    msg.value =
                        err ?: (
                            if (d.peers.size > 1) {
                                "Removed from every server reached. The QR codes are" +
                                    " no use."
                            } else {
                                "Removed."
                            }
                        )
                }
            },
            { confirm.value = false },
        )
    }
}

/*
 * Helpers for the devices screen: they paint a QR code on a Compose canvas, label peers by server
 * name, and remove a device while reporting failures through shared state.
 */
// Draws the dark modules of the code, leaving a quiet zone of 4 cells on each side.
private fun drawModules(code: Qr.Code, canvas: androidx.compose.ui.graphics.drawscope.DrawScope) {
    val quiet = 4
    val n = code.size + quiet * 2
    // Only the canvas width sets the cell size, so a 21-module code gives n = 29 and a width of
    // 290 gives 10-pixel cells.
    val cell = canvas.size.width / n
    for (y in 0 until code.size) for (x in 0 until code.size) {
        if (code.dark(x, y)) {
            // Each square is half a pixel larger than its cell, so neighbouring dark modules
            // overlap without seams.
            canvas.drawRect(
                color = Color.Black,
                topLeft = androidx.compose.ui.geometry.Offset((x + quiet) * cell, (y + quiet) * cell),
                size = androidx.compose.ui.geometry.Size(cell + 0.5f, cell + 0.5f),
            )
        }
    }
}

/**
 * Falls back to the raw server id when the map has no name for it.
 */
private fun peerName(names: Map<String, String>, it: DevicePeer): CharSequence =
    names[it.serverId] ?: it.serverId

// Closes the confirmation and removes the device, listing the servers that could not be reached.
private fun removeDevice(
    hub: DevicesHub,
    d: VpnDevice,
    confirm: MutableState<Boolean>,
    msg: MutableState<String>,
) {
    confirm.value = false
    // An empty failure list clears the message; otherwise the first item of each failed pair is
    // listed.
    hub.remove(d) { r ->
        msg.value = if (r.failed.isEmpty()) "" else
            "Couldn't reach " + r.failed.joinToString(", ") { it.first } + "."
    }
}
