/*
 * Builds the admin screens for a relay, for how a LibreBackup is reached, and for disconnecting a
 * server from its LibreBackup, plus two small cards that lead to them. Each body reads a
 * per-server view cached on a hub from the Controller. A LaunchedEffect keyed on the server id
 * fills that view when nothing is cached, and the body redraws as the hub's state changes.
 * Cancelling, removing, saving, reopening, switching and disconnecting first set a local flag that
 * shows a ConfirmSheet. Confirming clears the flag and launches one of the suspend helpers in the
 * composition's coroutine scope, and the helper writes any error text back onto the hub. The entry
 * cards call c.tools.open with the keys "access" and "disconnect".
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.AccessRead
import org.zalvotix.admin.app.BackupAccessHub
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.BsSource
import org.zalvotix.admin.app.LinkStep
import org.zalvotix.admin.app.RelayCode
import org.zalvotix.admin.app.RelayHub
import org.zalvotix.admin.app.RelayServer
import org.zalvotix.admin.model.Server

/** Withdraws one relay code via [RelayHub.cancelCode]. If the hub returns an error,
 *  it is shown as a bad message on the hub. */
suspend fun cancelRelayCode(hub: RelayHub, server: Server, code: RelayCode) {
    // The hub call returns error text or null. Only a non-null result is shown, and it is marked
    // bad, so a success leaves the current message alone.
    hub.cancelCode(server, code.id)?.let { e -> hub.message = e; hub.messageBad = true }
}

/** Asks the relay again after it did not answer. */
private suspend fun retryRelay(hub: RelayHub, server: Server) = hub.refresh(server)

/** Makes a join code ([RelayHub.makeCode]); an error is shown as a bad message on the hub. */
private suspend fun createJoinCode(hub: RelayHub, server: Server, label: String, validity: String) {
    // The label and validity are passed as typed and picked. Any checking of them is left to
    // makeCode.
    hub.makeCode(server, label, validity)?.let { e -> hub.message = e; hub.messageBad = true }
}

/** Takes a joined server off the relay ([RelayHub.serverAction]); an error is shown as a bad message on the hub. */
private suspend fun removeRelayServer(hub: RelayHub, server: Server, r: RelayServer) {
    // "remove" is the action word given to serverAction. Pause and resume use the same call with
    // "pause" and "resume" in relayServerActions.
    hub.serverAction(server, r.id, "remove")?.let { e -> hub.message = e; hub.messageBad = true }
}

/** Saves the relay's limits ([RelayHub.saveSettings]); an error is shown as a bad message on the hub. */
private suspend fun saveRelaySettings(hub: RelayHub, server: Server, host: String, maxServers: String, maxDevices: String, rate: String) {
    // All four settings travel as raw strings, without trimming. On screen, hub.check validates
    // the same values before the save button is enabled.
    hub.saveSettings(server, host, maxServers, maxDevices, rate)?.let { e -> hub.message = e; hub.messageBad = true }
}

/** Opens the setup window again ([BackupAccessHub.reopen]); its outcome lands in the hub's view. */
private suspend fun reopenSetupWindow(hub: BackupAccessHub, server: Server) = hub.reopen(server)

/** Moves the panel to [lan] on the home network ([BackupAccessHub.switchToHome]). */
private suspend fun switchToHomeNetwork(hub: BackupAccessHub, server: Server, lan: String) = hub.switchToHome(server, lan)

/** Disconnects [server] from the LibreBackup in [ext]; an error becomes the hub's message. */
private suspend fun disconnectFromBackup(hub: BackupAccessHub, server: Server, ext: Pair<Server, BsSource>?) {
    // A null pair means no LibreBackup source is known for the server, so nothing is sent and no
    // message is set.
    if (ext == null) return
    // The source is identified by its name. Unlike the relay helpers, only the message is set here
    // and messageBad is left as it was.
    hub.disconnect(server, ext.first, ext.second.name)?.let { e -> hub.message = e }
}

// How long a new join code works: the relay's value and its words.
private val VALID_OPTIONS = listOf(
    "30m" to "30 minutes",
    "24h" to "1 day",
    "3d" to "3 days",
    "7d" to "7 days",
    "30d" to "30 days",
)

// The relay: the host's join codes, its connected servers, its settings.
@Composable
fun ColumnScope.RelayBody(c: Controller, s: Server) {
    // The view, message, working text and loading map all live on the hub rather than in this
    // composable, so they outlast leaving and reopening the page.
    val hub = c.relay
    val scope = rememberCoroutineScope()
    // The effect runs again only when a different server is shown. Clearing the message first
    // stops a note from the previous server from appearing here. Refresh is skipped when a view is
    // already cached.
    LaunchedEffect(s.id) {
        hub.message = ""
        if (hub.views[s.id] == null) hub.refresh(s)
    }
    // Null until the first refresh stores a view for this server, which selects the "Looking at
    // the relay" state below.
    val v = hub.views[s.id]
    var label by remember { mutableStateOf("") }
    // "24h" is one of the VALID_OPTIONS keys, so the picker starts on "1 day".
    var validity by remember { mutableStateOf("24h") }
    // A non-null value opens the matching confirm sheet at the end of this function. Setting it
    // back to null closes the sheet.
    var cancel by remember { mutableStateOf<RelayCode?>(null) }
    var remove by remember { mutableStateOf<RelayServer?>(null) }
    var save by remember { mutableStateOf(false) }
    val cfg = v?.config
    // Editable copies of the settings, reset whenever the loaded config changes.
    var host by remember(cfg) { mutableStateOf(cfg?.publicHost ?: "") }
    // The fallbacks of 100, 64 and 25 only fill the fields while no config is loaded. Saving stays
    // disabled in that case because cfg is null.
    var maxServers by remember(cfg) { mutableStateOf((cfg?.maxServers ?: 100).toString()) }
    var maxDevices by remember(cfg) { mutableStateOf((cfg?.maxDevices ?: 64).toString()) }
    var rate by remember(cfg) { mutableStateOf((cfg?.rateMbit ?: 25).toString()) }
    // True while any hub work is running, or while this server is loading. "== true" treats a
    // missing loading entry as not loading.
    val busy = hub.working.isNotBlank() || (hub.loading[s.id] == true)

    // Three states: no view yet, a view whose status is null (the relay gave no answer, with
    // v.problem as the reason), or a running relay.
    when {
        v == null -> PageState(null, "Looking at the relay\u2026",
            "Asking ${s.name}.", Lp.cyan)
        v.status == null -> {
            PageState(null, "The relay isn't answering",
                v.problem ?: "", Lp.amber)
            PillButton("Try again", LpIcons.refresh, { scope.launch { retryRelay(hub, s) } },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY, busy = busy)
        }
        else -> {
            val st = v.status
            PageState(null, "The relay is running",
                "${st.joined} ${if (st.joined == 1) "server has" else "servers have"} joined, " +
                    "${st.online} online, ${st.devices} ${if (st.devices == 1) "device" else "devices"} using it now.",
                Lp.green)
            LpCard {
                CardTitle(LpIcons.link, "Where servers join", null)
                Spacer(Modifier.height(Dim.headerGap))
                // A blank address is replaced with "Not known yet". The relay's version appears in
                // the chip through relayAddressDetail.
                SRow(LpIcons.globe, st.address.ifBlank { "Not known yet" },
                    "The address in every join code", true, onClick = null,
                    chip = { relayAddressDetail(st) })
            }
        }
    }
    // These notes show in every state, including the loading and not-answering states, so a failed
    // refresh still shows its message.
    if (hub.working.isNotBlank()) NoteLine(hub.working, Lp.cyan, LpIcons.clock)
    if (hub.message.isNotBlank()) {
        NoteLine(
            hub.message, if (hub.messageBad) Lp.amber else Lp.green,
            if (hub.messageBad) LpIcons.warn else LpIcons.check
        )
    }
    // Join codes, servers and settings need a running relay. Past this check both v and its status
    // are non-null.
    if (v?.status == null) return
    // Read once into a local so the null check and the uses below see the same value.
    val fresh = hub.fresh
    if (fresh != null) {
        LpCard(highlight = true) {
            // The stored value is turned back into words, so "24h" shows as "1 day". A value not
            // in VALID_OPTIONS, such as "12h", is shown unchanged.
            val asked = VALID_OPTIONS.find { it.first == fresh.until }?.second ?: fresh.until
            CardTitle(LpIcons.key, "New join code", "Works once, for $asked")
            Spacer(Modifier.height(Dim.headerGap))
            SecretRow("Code", fresh.code, true, false)
            Spacer(Modifier.height(8.dp))
            Text(
                "Send it privately: anyone with it can join one server. On that server's Setup, " +
                    "\"Reach it from anywhere\" takes it.",
                color = Lp.faint, style = MaterialTheme.typography.bodySmall
            )
        }
    }
    LpCard {
        CardTitle(
            LpIcons.key, "Join codes",
            if (v.codes.isEmpty()) "No unused codes" else "${v.codes.size} unused",
            info = joinCodesAction
        )
        Spacer(Modifier.height(Dim.headerGap))
        LpField("Note (whose server)", label, { label = it }, placeholder = "Sam's home server")
        Spacer(Modifier.height(Spacing.rowGap))
        PickerRow(
            "Works for", "How long the code works",
            VALID_OPTIONS.map { PickOption(it.first, it.second, LpIcons.clock) },
            validity, { validity = it },
        )
        Spacer(Modifier.height(Spacing.rowGap))
        PillButton(
            "Make a join code", LpIcons.plus,
            { scope.launch { createJoinCode(hub, s, label, validity) } },
            Modifier.fillMaxWidth(), PillStyle.PRIMARY, busy = busy
        )
        // Only the row at index 0 gets true for the fourth SRow argument.
        v.codes.forEachIndexed { i, k ->
            SRow(LpIcons.key, k.label.ifBlank { "Unused code" },
                "Until ${k.expires.replace('T', ' ').substringBefore('+').substringBefore('Z')}",
                i == 0,
                chip = { relayCodeActions(busy, k, onCancel = { cancel = k }) })
        }
    }
    LpCard {
        CardTitle(
            LpIcons.server, "Servers using this relay",
            if (v.servers.isEmpty()) "None yet" else "${v.servers.size} joined"
        )
        Spacer(Modifier.height(Dim.headerGap))
        if (v.servers.isEmpty()) {
            Text("Make a join code above and use it on a server at home.",
                color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        // The dot colour follows the state string: "online" is green, "paused" is amber, and any
        // other value is faint.
        v.servers.forEachIndexed { i, r ->
            val dot = when (r.state) {
                "online" -> Lp.green
                "paused" -> Lp.amber
                else -> Lp.faint
            }
            SRow(LpIcons.server, r.label.ifBlank { r.id },
                "${r.state.replaceFirstChar { c -> c.uppercase() }} \u00b7 " +
                    "${r.devices} ${if (r.devices == 1) "device" else "devices"} \u00b7 joined ${r.since}",
                i == 0, dot,
                chip = {
                    relayServerActions(r, scope, hub, s, busy,
                        onRemove = { remove = r })
                })
        }
    }
    // Recomputed on every composition from the current field text. A non-null result is the
    // problem to show, and it also disables saving.
    val problem = hub.check(host, maxServers, maxDevices, rate)
    LpCard {
        CardTitle(LpIcons.wrench, "Settings", "Saving restarts the relay for a few seconds",
            info = settingsAction)
        Spacer(Modifier.height(Dim.headerGap))
        LpField("Public address", host, { host = it },
            placeholder = "connect.example.org (empty: this server's address)")
        Spacer(Modifier.height(Spacing.rowGap))
        LpField("Most servers", maxServers, { maxServers = it })
        Spacer(Modifier.height(Spacing.rowGap))
        LpField("Devices per server", maxDevices, { maxDevices = it })
        Spacer(Modifier.height(Spacing.rowGap))
        LpField("Speed limit (Mbit/s, 0 = none)", rate, { rate = it })
        if (problem != null) {
            Spacer(Modifier.height(8.dp))
            NoteLine(problem, Lp.amber, LpIcons.warn)
        }
        Spacer(Modifier.height(Spacing.rowGap))
        // Enabled only with no problem, nothing busy, a loaded config, and at least one trimmed
        // field that differs from the loaded value. For example, " 100 " against maxServers 100
        // counts as unchanged.
        PillButton("Save the settings", LpIcons.check, { save = true },
            Modifier.fillMaxWidth(), PillStyle.PRIMARY,
            problem == null && !busy && cfg != null && (
                host.trim() != cfg.publicHost ||
                    maxServers.trim() != cfg.maxServers.toString() ||
                    maxDevices.trim() != cfg.maxDevices.toString() ||
                    rate.trim() != cfg.rateMbit.toString()))
    }
    // Confirming clears cancel before launching, so the sheet closes at once while the request
    // runs in the background.
    cancel?.let { k ->
        ConfirmSheet(
            "Cancel this code?",
            "${k.label.ifBlank { "This code" }} stops working. A server that hasn't used it can no " +
                "longer join with it.",
            "Cancel the code", "Keep it",
            { cancel = null; scope.launch { cancelRelayCode(hub, s, k) } },
            { cancel = null }, danger = true
        )
    }
    remove?.let { r ->
        ConfirmSheet(
            "Remove this server from the relay?",
            "${r.label.ifBlank { r.id }} can no longer use this relay and its devices lose the " +
                "way in through it. It can join again with a new code.",
            "Remove it", "Keep it",
            { remove = null; scope.launch { removeRelayServer(hub, s, r) } },
            { remove = null }, danger = true
        )
    }
    // The values captured on confirm are the field text at that moment, passed on without
    // trimming.
    if (save) {
        ConfirmSheet(
            "Save the settings?",
            "The relay restarts with them. Servers using it notice a pause of a few seconds.",
            "Save", "Cancel",
            { save = false; scope.launch { saveRelaySettings(hub, s, host, maxServers, maxDevices, rate) } },
            { save = false }, icon = LpIcons.check
        )
    }
}

// How a LibreBackup is reached: its panel, the setup window, and the way back in over the home network.
@Composable
fun ColumnScope.AccessBody(c: Controller, s: Server) {
    // Unlike the relay page, the message is not cleared here, so a cached view keeps its last
    // message.
    val hub = c.backupAccess
    val scope = rememberCoroutineScope()
    // The read runs only when no view is cached for this server. Later reads come from the Try
    // again button.
    LaunchedEffect(s.id) {
        if (hub.views[s.id] == null) hub.read(s)
    }
    val v = hub.views[s.id]
    val a = v?.read
    // Keyed on the reported lan, so the field resets whenever a new read reports a different
    // address, discarding any edit.
    var lan by remember(a?.lan) { mutableStateOf(a?.lan ?: "") }
    var confirm by remember { mutableStateOf(false) }
    var reopen by remember { mutableStateOf(false) }

    // Loading is shown when there is no view yet, or when a first read is still running and has no
    // result.
    if (v == null || (a == null && v.busy)) {
        PageState(null, "Looking at ${s.name}\u2026", "Nothing is changed.", Lp.cyan)
    } else if (a == null) {
        PageState(null, "Couldn't look", v.message, Lp.amber)
        PillButton("Try again", LpIcons.refresh, { scope.launch { hub.read(s) } },
            Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    } else {
        PageState(null, a.modeWords,
            if (a.setupDone) "This is how its panel is reached." else "Its first-run setup isn't finished yet.",
            Lp.cyan)
        LpCard {
            CardTitle(LpIcons.lock, "The panel", null)
            Spacer(Modifier.height(Dim.headerGap))
            SRow(LpIcons.globe, a.panel ?: "Not known", "Where its panel answers", true)
            SRow(LpIcons.shield, a.modeWords, "How it can be reached", false)
        }
    }
    // The note is limited to views that have a read, because a failed read already shows its
    // message above.
    if (v?.message?.isNotBlank() == true && a != null) {
        NoteLine(
            v.message, if (v.bad) Lp.amber else Lp.green,
            if (v.bad) LpIcons.warn else LpIcons.check
        )
    }
    // The remaining cards need a read. Past this check both a and v are non-null.
    if (a == null || v == null) return
    val busy = v.busy
    v.window?.let { w ->
        LpCard(highlight = true) {
            // A blank close time becomes null, which leaves the card without a subtitle.
            CardTitle(LpIcons.key, "The setup window is open", w.until.ifBlank { null })
            Spacer(Modifier.height(Dim.headerGap))
            SecretRow("Setup address", w.address, true, false)
            SecretRow("Setup code", w.code, false, true)
            SecretRow("Certificate fingerprint", w.fingerprint, false, false)
            Spacer(Modifier.height(8.dp))
            Text(
                "Open the address in a browser and compare the fingerprint with the one it shows " +
                    "before you type the code.",
                color = Lp.faint, style = MaterialTheme.typography.bodySmall
            )
        }
    }
    if (!a.setupDone) {
        LpCard {
            CardTitle(LpIcons.clock, "Setup window", "It closes after 2 hours",
                info = setupWindowAction)
            Spacer(Modifier.height(Dim.headerGap))
            // The server reports the close time in seconds.
            val until = a.setupUntil?.let { it * 1000 }
            Text(
                if (until != null && until < c.p.now()) "The window has closed."
                else if (until != null) "It is open now."
                else "Open it again to finish setting up.",
                color = Lp.muted, style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(Spacing.rowGap))
            // The final argument is the enabled flag, so the button is off while the hub is busy.
            PillButton("Open the setup window again", LpIcons.unlock, { reopen = true },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY, !busy)
        }
    }
    if (a.setupDone) {
        LpCard {
            CardTitle(LpIcons.wifi, "Locked out?", "Put the panel back on the home network",
                info = lockedOutAction)
            Spacer(Modifier.height(Dim.headerGap))
            LpField("This server's address on your home network", lan, { lan = it },
                placeholder = "192.168.1.20")
            Spacer(Modifier.height(Spacing.rowGap))
            // Enabled only when nothing is busy and AccessRead.validAddress accepts the typed
            // address.
            PillButton("Switch to the home network", LpIcons.wifi, { confirm = true },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY,
                !busy && AccessRead.validAddress(lan))
        }
    }
    if (busy) NoteLine("Working\u2026", Lp.cyan, LpIcons.clock)
    if (reopen) {
        ConfirmSheet(
            "Open the setup window again?",
            "It makes a new setup code and opens the setup page for 2 hours on one address. " +
                "The old code stops working.",
            "Open it", "Cancel",
            { reopen = false; scope.launch { reopenSetupWindow(hub, s) } },
            { reopen = false }, icon = LpIcons.unlock
        )
    }
    if (confirm) {
        ConfirmSheet(
            "Switch to the home network?",
            "The panel moves to ${lan.trim()} on your home network, and SSH opens again if it was " +
                "limited to the private network. You can only reach the panel from that network " +
                "afterwards. No backups are touched.",
            "Switch", "Cancel",
            { confirm = false; scope.launch { switchToHomeNetwork(hub, s, lan) } },
            { confirm = false }, icon = LpIcons.wifi
        )
    }
}

// The affordance that opens it, on a LibreBackup's page.
@Composable
fun LibreBackupAccessCard(c: Controller, s: Server) {
    // The card is omitted when the server cannot be reached over SSH.
    if (!c.hasSsh(s)) return
    LpCard {
        CardTitle(LpIcons.lock, "How it is reached", "Its address, the setup window, and the way back in")
        Spacer(Modifier.height(Dim.headerGap))
        NavRow(LpIcons.lock, "Show how it is reached",
            "Open the setup window again, or switch to the home network",
            onClick = { c.tools.open(s, "access") }, first = true)
    }
}

// Stops a server backing up to its LibreBackup and shows the steps as they run.
@Composable
fun ColumnScope.DisconnectBody(c: Controller, s: Server) {
    val hub = c.backupAccess
    val scope = rememberCoroutineScope()
    var confirm by remember { mutableStateOf(false) }
    // A pair of the LibreBackup server and the source this server backs up to, or null when there
    // is none.
    val ext = c.backupServers.sourceFor(s)
    // This state needs both no source and no steps. Once a disconnect has produced steps, the page
    // keeps showing them even after the source is gone.
    if (ext == null && hub.steps.isEmpty()) {
        PageState(null, "Not backed up to a LibreBackup",
            "${s.name} isn't connected to a LibreBackup the app manages.", Lp.faint)
        return
    }
    // Falls back to generic words when the source is gone mid-run, so the texts still read
    // sensibly.
    val n = ext?.first?.name ?: "the LibreBackup"
    // Order matters: a running disconnect wins, then a finished one with a message, and only
    // otherwise the start form.
    when {
        hub.running -> PageState(null, "Disconnecting\u2026",
            "You can leave this page.", Lp.cyan)
        hub.finished && hub.message.isNotBlank() -> {
            // Counts as disconnected only if every step is DONE. With an empty step list, all is
            // true.
            val ok = hub.steps.all { it.state == LinkStep.State.DONE }
            PageState(null, if (ok) "Disconnected" else "Needs a look", hub.message,
                if (ok) Lp.green else Lp.amber)
        }
        else -> {
            PageState(null, "Stop backing up ${s.name} to $n",
                "${s.name} stops sending backups to $n, and $n forgets ${s.name}. Backups already " +
                    "made are not deleted.", Lp.cyan)
            PillButton("Disconnect", LpIcons.trash, { confirm = true },
                Modifier.fillMaxWidth(), PillStyle.DANGER)
        }
    }
    ToolSteps(hub.steps)
    if (hub.finished) {
        // The disconnect state is reset before leaving, so the next visit starts from the form
        // rather than the old result.
        PillButton("Done", LpIcons.check, { hub.resetDisconnect(); c.goBack() },
            Modifier.fillMaxWidth(), PillStyle.POSITIVE)
    }
    // Also checks ext, because the helper needs the source and the flag could outlive it.
    if (confirm && ext != null) {
        ConfirmSheet(
            "Disconnect from $n?",
            "${s.name} stops backing up to $n and is taken off it. Nothing is deleted: the " +
                "backups already made stay on $n. To back up there again, connect them again.",
            "Disconnect", "Cancel",
            { confirm = false; scope.launch { disconnectFromBackup(hub, s, ext) } },
            { confirm = false }, danger = true
        )
    }
}

// The affordance that opens it, on the page of a server that backs up to a LibreBackup.
@Composable
fun DisconnectCard(c: Controller, s: Server) {
    // Servers without a LibreBackup source get no card.
    val ext = c.backupServers.sourceFor(s) ?: return
    // Shown only for servers that are not members and when both sides can be reached over SSH.
    if (s.paired?.isMember == true || !c.hasSsh(s) || !c.hasSsh(ext.first)) return
    LpCard {
        CardTitle(LpIcons.drive, "Backed up to ${ext.first.name}", null)
        Spacer(Modifier.height(Dim.headerGap))
        NavRow(LpIcons.trash, "Disconnect from ${ext.first.name}",
            "Stop backing up here. Nothing is deleted.",
            onClick = { c.tools.open(s, "disconnect") }, first = true)
    }
}

/** The button on an unused join code's row: cancel it (after [onCancel]'s confirm). */
@Composable
private fun relayCodeActions(busy: Boolean, @Suppress("UNUSED_PARAMETER") k: RelayCode, onCancel: () -> Unit) =
    PillButton("Cancel", LpIcons.x, onCancel, style = PillStyle.OUTLINED, enabled = !busy, compact = true)

/** The buttons on a joined server's row: pause or resume it, and remove it (after [onRemove]'s confirm). */
@Composable
private fun relayServerActions(
    r: RelayServer, scope: kotlinx.coroutines.CoroutineScope, hub: RelayHub, s: Server, busy: Boolean,
    onRemove: () -> Unit,
) {
    // Only the exact state "paused" shows Resume. Any other state, including unknown ones, shows
    // Pause.
    val paused = r.state == "paused"
    androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        PillButton(
            if (paused) "Resume" else "Pause", if (paused) LpIcons.refresh else LpIcons.pause,
            {
                scope.launch {
                    // Runs without a confirm sheet. Like the other helpers, only an error changes
                    // the hub's message, which is then marked bad.
                    hub.serverAction(s, r.id, if (paused) "resume" else "pause")
                        ?.let { e -> hub.message = e; hub.messageBad = true }
                }
            },
            style = PillStyle.OUTLINED, enabled = !busy, compact = true,
        )
        PillButton("Remove", LpIcons.trash, onRemove, style = PillStyle.DANGER, enabled = !busy, compact = true)
    }
}

/** The relay's version, shown beside the join address. */
@Composable
private fun relayAddressDetail(st: org.zalvotix.admin.app.RelayStatus) {
    // A blank version shows nothing. Otherwise the version is shown with a "v" prefix.
    if (st.version.isNotBlank()) Tag("v${st.version}", Lp.faint)
}

/** Info behind the Join codes card. */
private val joinCodesAction: @Composable () -> Unit = {
    InfoButton(
        "Join codes",
        "A join code lets one server at home join this relay. Each code works once, until it runs " +
            "out; cancel one you no longer need.",
    )
}

/** Info behind the relay Settings card. */
private val settingsAction: @Composable () -> Unit = {
    InfoButton(
        "Settings",
        "The public address goes into every join code. The limits cap how many servers and " +
            "devices can use the relay, and how fast. Saving restarts the relay for a few seconds.",
    )
}

/** Info behind the Setup window card. */
private val setupWindowAction: @Composable () -> Unit = {
    InfoButton(
        "Setup window",
        "Setup is finished in a browser with the setup code. The window stays open for 2 hours; " +
            "open it again if it closed before you were done.",
    )
}

/** Info behind the Locked out card. */
private val lockedOutAction: @Composable () -> Unit = {
    InfoButton(
        "Locked out?",
        "If the panel can no longer be reached from outside, put it back on your home network " +
            "with the server's address there, then reach it from home.",
    )
}
