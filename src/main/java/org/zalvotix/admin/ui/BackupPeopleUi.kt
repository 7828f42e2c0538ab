/*
 * Builds the Compose views that list a backup server's people with their signed-in devices, plus
 * the sheet for adding an admin. BsPeopleCard reads people and devices from the controller's
 * backupServers, groups the devices under each person, and shows each group as a PersonFold made
 * of BsDeviceBox rows. Invite and removal actions run as coroutines in the composable's scope, and
 * any error string they return is stored in deviceError under the server id, then shown below the
 * list. The add-admin sheet appears while the shared sheet map holds "addadmin" for this server,
 * and closing it removes that entry.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.DeviceKeys
import org.zalvotix.admin.health.BsDevice
import org.zalvotix.admin.health.BsPerson
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

/** Shown name for a person, "You" for an owner without a real name. */
internal fun bsPersonName(p: BsPerson): String =
    if (p.isOwner && (p.name.isBlank() || p.name == p.id || p.name.equals("owner", true) ||
            DeviceKeys.looksGenerated(p.name))
    ) "You" else p.name

/** Second line of a person's head: role and device count. */
internal fun bsPersonLine(p: BsPerson, devices: Int): String {
    val role = if (p.isOwner) "Owner" else "Admin"
    // With 0 devices the line reads "Owner · no devices" or "Admin · no devices"; any other count
    // is formatted by plural.
    return "$role · ${if (devices == 0) "no devices" else plural(devices, "device")}"
}

/**
 * People on a backup server, each unfolding to the devices they signed in.
 */
@Composable
internal fun BsPeopleCard(c: Controller, s: Server) {
    val b = c.backupServers
    val scope = rememberCoroutineScope()
    val devices = b.devices(s)
    val listed = b.people(s)
    // If the server lists nobody, a single placeholder owner with id "owner" is shown so the
    // devices still have a fold to sit under.
    val people = listed.ifEmpty {
        listOf(BsPerson("owner", "Owner", "owner", devices.size))
    }
    // Unfolded people; the owner starts unfolded.
    var open by remember(s.id) { mutableStateOf(setOf("owner")) }
    // Not keyed to the server, so a pending confirmation survives a server switch; a non-null
    // value shows the dialog below.
    var confirmRemove by remember { mutableStateOf<BsDevice?>(null) }
    var confirmRemoveP by remember { mutableStateOf<BsPerson?>(null) }
    var inviting by remember(s.id) { mutableStateOf<String?>(null) }   // personId whose invite is in flight

    LpCard {
        // The count subtitle gives way to "None listed yet" only when there are no devices and the
        // server's own list is empty, so the placeholder owner alone does not count.
        CardTitle(LpIcons.users, "People",
            "${plural(people.size, "person", "people")} · ${plural(devices.size, "device")}"
                .takeUnless { devices.isEmpty() && listed.isEmpty() } ?: "None listed yet") {
            // Sets the same sheet entry as the pill button below, which makes the check at the end
            // show AddAdminSheet.
            QuietAction("Invite admin", LpIcons.plus) {
                c.backupServers.sheet[s.id] = "addadmin"
            }
        }
        // True only while the first fold is drawn, so PersonFold can tell the top entry apart.
        var first = true
        for (p in people) {
            // The owner also collects devices filed under the literal id "owner", so devices
            // recorded against the placeholder id stay with the real owner.
            val mine = devices.filter { it.personId == p.id ||
                (p.isOwner && it.personId == "owner") }
            // The toggle lambda adds the person's id to open or removes it. The fold also receives
            // whether this person's invite is in flight and whether deviceBusy is unset for the
            // server.
            PersonFold(
                first,
                bsPersonName(p),
                bsPersonLine(p, mine.size),
                if (p.isOwner) Lp.Green else Lp.Cyan,
                p.id in open,
                { open = if (p.id in open) open - p.id else open + p.id },
                {
                    inviting = p.id
                    scope.launch {
                        // Passes the server's own list, not the placeholder-padded one.
                        val err = b.inviteDevice(s, p, listed)
                        if (err != null) {
                            b.deviceError[s.id] = err
                        }
                        // Cleared whether or not the invite failed. A failure stays visible only
                        // through deviceError, which nothing in this card clears.
                        inviting = null
                    }
                },
                null,
                inviting == p.id,
                b.deviceBusy[s.id] != true,
                "Invite a device",
            ) {
                // The person's devices.
                mine.forEachIndexed { n, d ->
                    if (n > 0) RowDivider()
                    // Removal does not run directly; it goes through the confirmation dialog
                    // below.
                    BsDeviceBox(c, s, d) { confirmRemove = d }
                }
                // Owners get no remove action.
                if (!p.isOwner) QuietAction("Remove", LpIcons.trash) { confirmRemoveP = p }
            }
            first = false
        }
        b.deviceError[s.id]?.let {
            Spacer(Modifier.height(Spacing.rowGap))
            NoteLine(it, Lp.Amber, LpIcons.warn)
        }
        Spacer(Modifier.height(if (first) Dim.headerGap else Spacing.rowGap + 4.dp))
        PillButton(
            text = "Add an admin",
            icon = LpIcons.plus,
            onClick = { b.sheet[s.id] = "addadmin" },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.PRIMARY,
        )
    }

    // The dialog closes before the removal starts, so a failure reaches the user only as the note
    // under the list.
    confirmRemove?.let { d ->
        val name = d.name?.takeIf { it.isNotBlank() } ?: "this device"
        ConfirmDialog(
            title = "Remove $name?",
            body = "It is signed out of ${s.name} at once and loses its private " +
                "network and its login. It can be invited again with a new link.",
            action = "Remove",
            onConfirm = {
                confirmRemove = null
                scope.launch {
                    val err = c.backupServers.removeDevice(s, d)
                    if (err != null) {
                        b.deviceError[s.id] = err
                    }
                }
            },
            onDismiss = { confirmRemove = null },
        )
    }
    // Works the same way as device removal, but for a whole person.
    confirmRemoveP?.let { p ->
        ConfirmDialog(
            title = "Remove ${p.name}?",
            body = "${p.name} and all their devices are signed out of ${s.name} at " +
                "once. The backups stay. They can be added again as a new admin.",
            action = "Remove",
            onConfirm = {
                confirmRemoveP = null
                scope.launch {
                    val err = c.backupServers.removePerson(s, p)
                    if (err != null) {
                        b.deviceError[s.id] = err
                    }
                }
            },
            onDismiss = { confirmRemoveP = null },
        )
    }
    // The sheet the backups section has open.
    if (b.sheet[s.id] == "addadmin") AddAdminSheet(c, s) { b.sheet.remove(s.id) }
}

/**
 * One device row. Uses a phone icon when the platform is "android" (any case) and a monitor icon
 * otherwise. When isThisDevice matches, the icon is green, the text starts with "This device", and
 * there is no remove action.
 */
@Composable
fun BsDeviceBox(c: Controller, s: Server, d: BsDevice, onRemove: () -> Unit) {
    val b = c.backupServers
    val isThis = b.isThisDevice(s, d)
    Row(
        modifier = Modifier.foldBox().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null platform counts as not android.
        val android = d.platform?.lowercase() == "android"
        Icon(if (android) LpIcons.phone else LpIcons.monitor, null,
            Modifier.size(18.dp),
            tint = if (isThis) Lp.Green else Lp.Cyan)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            OneLine(d.name?.takeIf { it.isNotBlank() } ?: "A device",
                MaterialTheme.typography.bodyMedium)
            // For example, this device with keyShort "ab12" reads "This device · Key ab12".
            Text(
                (if (isThis) "This device · " else "") + (d.keyShort?.let { "Key $it" } ?: "No key listed"),
                style = MaterialTheme.typography.bodySmall,
                color = Lp.Faint,
                maxLines = 1)
        }
        if (!isThis) QuietAction("Remove", LpIcons.trash, onRemove)
    }
}

/** Sheet that adds an admin by name. */
@Composable
internal fun AddAdminSheet(c: Controller, s: Server, close: () -> Unit) {
    val b = c.backupServers
    val scope = rememberCoroutineScope()
    // Keyed to the server id, so name, error and busy reset when the server changes.
    var name by remember(s.id) { mutableStateOf("") }
    var err by remember(s.id) { mutableStateOf("") }
    var busy by remember(s.id) { mutableStateOf(false) }
    LpSheet(title = "Add an admin", sub = "Full access to ${s.name}, like you",
        onClose = close, icon = LpIcons.users) {
        NoteLine("An admin can see the backups, restore them and manage ${s.name}. " +
            "After adding them, use Invite a device on their row to give them " +
            "a phone or computer.", Lp.Muted, LpIcons.infoCircle)
        // Input is cut to 40 characters and every edit clears the last error. The field shows its
        // hint only for non-blank names that personNameOk rejects.
        LpField(label = "Their name", value = name,
            onChange = { name = it.take(40); err = "" },
            placeholder = "Lena",
            error = if (name.isNotBlank() && !b.personNameOk(name)) "Letters, digits, spaces, dots and dashes." else null,
        )
        if (err.isNotBlank()) NoteLine(err, Lp.Amber, LpIcons.warn)
        // Enabled only while personNameOk accepts the current name.
        PillButton("Add an admin", LpIcons.plus, enabled = b.personNameOk(name),
            busy = busy, busyLabel = "Adding…",
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.FILLED,
            onClick = {
                scope.launch {
                    busy = true; err = ""
                    // The name is trimmed before sending. The callback starts bank.scan in the
                    // controller's scope rather than this sheet's scope, so the scan is not
                    // cancelled when the sheet leaves composition.
                    val e = b.addPerson(s, name.trim(), "admin") { c.scope.launch { c.bank.scan(it) } }
                    busy = false
                    if (e != null) {
                        err = e
                    } else {
                        // The sheet closes only on success; on failure it stays open and shows the
                        // message.
                        close()
                    }
                }
            })
    }
}
