/*
 * Holds a server's editable values as local Compose state and writes a Server back only when Save
 * is pressed. EditScreen keeps one state per field, all remembered on the server id; the card
 * content, the summary rows and the sheets write into those states directly, and canSave is worked
 * out from them on each composition. The sheet state holds the key of the open sheet, empty for
 * none, and the when at the end draws the matching sheet. Save merges the states into a copy of
 * the server or a new one, stores it with upsert, and opens RenameScreen when an existing server's
 * name changed; that screen renames the server's SSH names through sshNames and runs the ticked
 * changes of its plan.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.runRename
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.model.newId

/**
 * Adds a server by hand ([server] null) or edits one: its name, icon, colour and group in the
 * card, then the summary rows (sign-in, disk unlock, hosting company, wake-on-LAN, address), each
 * opening its own sheet. Nothing is stored until Save.
 */
@Composable
fun EditScreen(c: Controller, server: Server?) {
    // Keyed on the server, so opening another server starts from its own values.
    val key = server?.id
    val name = remember(key) { mutableStateOf(server?.name ?: "") }
    val icon = remember(key) { mutableStateOf(server?.icon ?: "server") }
    val colour = remember(key) { mutableStateOf(server?.colour ?: "cyan") }
    val group = remember(key) { mutableStateOf(server?.group ?: "") }
    // Alias mode starts on only when the server already has an SSH alias.
    val useAlias = remember(key) { mutableStateOf(server?.sshAlias != null) }
    val alias = remember(key) { mutableStateOf(server?.sshAlias ?: "") }
    val user = remember(key) { mutableStateOf(server?.sshUser ?: "root") }
    val host = remember(key) { mutableStateOf(server?.host ?: "") }
    // The port is kept as text so the field can hold half-typed input; it starts at 22 when there
    // is no server.
    val port = remember(key) { mutableStateOf((server?.sshPort ?: 22).toString()) }
    // 0 not set, 1 by SSH alias, 2 by address and port.
    val unlockMode = remember(key) {
        // Example: an unlock with an alias gives 1, an unlock without one gives 2, and no unlock
        // gives 0.
        mutableIntStateOf(server?.unlock?.let { if (it.alias != null) 1 else 2 } ?: 0)
    }
    val uAlias = remember(key) { mutableStateOf(server?.unlock?.alias ?: "") }
    val uHost = remember(key) { mutableStateOf(server?.unlock?.host ?: "") }
    // 2222 is used when the server has no unlock port.
    val uPort = remember(key) { mutableStateOf((server?.unlock?.port ?: 2222).toString()) }
    val pType = remember(key) { mutableStateOf(server?.provider?.type ?: ProviderType.NONE) }
    val wakeMac = remember(key) { mutableStateOf(server?.wakeMac ?: "") }
    val webUrl = remember(key) { mutableStateOf(server?.webUrl ?: "") }
    // Holds the key of the open sheet; an empty string means none is open.
    val sheet = remember(key) { mutableStateOf("") }
    val iconSheet = remember(key) { mutableStateOf(false) }

    // nameProblem is asked only for a non-blank name; a blank name is refused by canSave instead.
    val nameBad = if (name.value.isBlank()) null else c.sshNames.nameProblem(server, name.value)
    // A rename of an existing server is checked like any name; a blank one too, since it can't stay blank.
    val renameBad = if (server != null && name.value.isBlank()) "Give it a name." else null
    // Example: "", "0" and "70000" fail, "2222" passes.
    val portOk = port.value.toIntOrNull()?.let { it in 1..65535 } == true
    // In alias mode only the alias must be filled; in address mode the host is needed and the port
    // must be valid, so a bad port does not block saving an alias server.
    val reachable = if (useAlias.value) alias.value.isNotBlank() else host.value.isNotBlank() && portOk
    // This drives the enabled state of the footer's Save button.
    val canSave = name.value.isNotBlank() && nameBad == null && renameBad == null && reachable

    fun save() {
        // A new server gets a fresh id here; every other field comes from the states in the copy
        // below.
        val base = server ?: Server(id = newId(), name = name.value.trim())
        // Only the chosen mode's fields are saved, so values typed under the other mode are
        // dropped; a port that isn't a number becomes 2222.
        val unlock = when (unlockMode.intValue) {
            1 -> Unlock(alias = uAlias.value.trim())
            2 -> Unlock(host = uHost.value.trim(), port = uPort.value.toIntOrNull() ?: 2222)
            else -> null
        }
        // Blank group, MAC and address become null, and a blank user becomes root.
        val s = base.copy(
            name = name.value.trim(),
            icon = icon.value,
            colour = colour.value,
            group = group.value.trim().ifBlank { null },
            sshAlias = if (useAlias.value) alias.value.trim() else null,
            sshUser = user.value.trim().ifBlank { "root" },
            host = if (useAlias.value) base.host else host.value.trim(),
            sshPort = port.value.toIntOrNull() ?: 22,
            unlock = unlock,
            provider = base.provider.copy(type = pType.value),
            wakeMac = wakeMac.value.trim().ifBlank { null },
            webUrl = webUrl.value.trim().ifBlank { null },
        )
        // Stored before moving on, so RenameScreen finds the new name through fresh.
        c.upsert(s)
        // A renamed server gets its hostname and SSH names renamed on the Rename screen.
        if (server != null && s.name != server.name) c.screen = Screen.Rename(s.id)
        else c.focus(s.id)
    }

    JobPage(
        if (server == null) "Add a server" else "Edit ${server.name}",
        if (server == null) "One you can already log in to" else null,
        LpIcons.edit,
        { c.goBack() },
        server,
        footer = {
            PillButton(
                if (server == null) "Add server" else "Save",
                LpIcons.check,
                { save() },
                Modifier.fillMaxWidth(),
                PillStyle.PRIMARY,
                enabled = canSave,
            )
        },
    ) {
        LpCard {
            // The card gets the states themselves, so its edits land here and feed canSave on the
            // next composition.
            EditScreenColumnContent(colour, iconSheet, icon, server, c, nameBad, renameBad, name, group, sheet)
        }
        LpCard {
            // The rows get the same states the sheets edit, plus sheet so that a row can open its
            // sheet.
            EditScreenRows(useAlias, alias, user, host, port, sheet, unlockMode, uAlias, uHost, uPort, pType, wakeMac, webUrl)(this)
        }
    }

    // The icon and colour sheet has its own flag, separate from the sheet key.
    if (iconSheet.value) IconColourSheet(icon, colour) { iconSheet.value = false }
    // Every sheet below closes by clearing the sheet key.
    val close = { sheet.value = "" }
    when (sheet.value) {
        "group" -> FieldSheet("Group", "Servers with the same group are listed together", LpIcons.folder, close) {
            // The group is cut to 40 characters as it is typed.
            LpField("Group", group.value, { group.value = it.take(40) }, placeholder = "Home")
        }
        "signin" -> SignInSheet(useAlias, alias, user, host, port, close)
        "unlock" -> UnlockSheet(unlockMode, uAlias, uHost, uPort, close)
        "hosting" -> FieldSheet("Hosting company", "Who rents you this server", LpIcons.cloud, close) {
            // One radio row per ProviderType, in the enum's order.
            for (t in ProviderType.values()) RadioRow(
                selected = pType.value == t,
                label = providerTypeWords(t),
                onClick = { pType.value = t },
            )
        }
        "wake" -> FieldSheet("Wake-on-LAN", "Only for servers at home, on the same network", LpIcons.power, close) {
            // Typed text is trimmed on every change, so spaces never reach the state.
            LpField("Network card address (MAC)", wakeMac.value, { wakeMac.value = it.trim() }, placeholder = "aa:bb:cc:dd:ee:ff")
        }
        "address" -> FieldSheet("ZalvoTix address", "Leave it empty and it is learned automatically", LpIcons.link, close) {
            LpField("Address", webUrl.value, { webUrl.value = it.trim() }, placeholder = "https://")
        }
    }
}

/** The plain words for a hosting company kind. */
private fun providerTypeWords(t: ProviderType): String = when (t) {
    ProviderType.NONE -> "Not set"
    ProviderType.OVH -> "OVH"
    ProviderType.ALPHAVPS -> "AlphaVPS"
    ProviderType.CONTABO -> "Contabo"
    ProviderType.NJALLA -> "Njalla"
    ProviderType.HETZNER -> "Hetzner"
    ProviderType.UPCLOUD -> "UpCloud"
    ProviderType.OTHER -> "Other"
}

/** A sheet with a few fields and a Done button; the fields write straight to the screen's state. */
@Composable
private fun FieldSheet(
    title: String,
    sub: String?,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    close: () -> Unit,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
) {
    // The same close runs for dismissing the sheet and for the Done button.
    LpSheet(title, sub, close, icon = icon, footer = {
        PillButton("Done", LpIcons.check, close, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    }) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

/**
 * Sign-in fields: alias mode shows only the alias, address mode shows address, user and port;
 * values of the hidden mode are kept in their states. The port field keeps digits only, five at
 * most, so "22a" becomes "22", and the error still flags 0 or anything above 65535.
 */
@Composable
private fun SignInSheet(
    useAlias: MutableState<Boolean>,
    alias: MutableState<String>,
    user: MutableState<String>,
    host: MutableState<String>,
    port: MutableState<String>,
    close: () -> Unit,
) {
    FieldSheet("Sign in", "How this computer logs in to the server", LpIcons.terminal, close) {
        ToggleRow("Use an SSH alias", "A Host name from your SSH settings", useAlias.value) { useAlias.value = it }
        if (useAlias.value) {
            LpField("SSH alias", alias.value, { alias.value = it.trim() }, placeholder = "myserver")
        } else {
            LpField("Address", host.value, { host.value = it.trim() }, placeholder = "server.example.org")
            LpField("User", user.value, { user.value = it.trim() }, placeholder = "root")
            LpField(
                "Port", port.value, { v -> port.value = v.filter { it.isDigit() }.take(5) },
                error = if (port.value.toIntOrNull()?.let { it in 1..65535 } == true) null else "A port is 1 to 65535.",
            )
        }
    }
}

/**
 * Disk unlock choice: the radio rows set the mode to 0, 1 or 2, and only that mode's fields are
 * drawn; the port keeps digits only, five at most.
 */
@Composable
private fun UnlockSheet(
    mode: MutableIntState,
    uAlias: MutableState<String>,
    uHost: MutableState<String>,
    uPort: MutableState<String>,
    close: () -> Unit,
) {
    FieldSheet("Disk unlock", "Where the server asks for its disk password at boot", LpIcons.lock, close) {
        RadioRow(selected = mode.intValue == 0, label = "Not set", onClick = { mode.intValue = 0 })
        RadioRow(selected = mode.intValue == 1, label = "By SSH alias", onClick = { mode.intValue = 1 })
        RadioRow(selected = mode.intValue == 2, label = "By address and port", onClick = { mode.intValue = 2 })
        when (mode.intValue) {
            1 -> LpField("SSH alias", uAlias.value, { uAlias.value = it.trim() }, placeholder = "myserver-unlock")
            2 -> {
                LpField("Address", uHost.value, { uHost.value = it.trim() }, placeholder = "server.example.org")
                LpField("Port", uPort.value, { v -> uPort.value = v.filter { it.isDigit() }.take(5) })
            }
        }
    }
}

/** Picks the server's icon and colour. */
@Composable
private fun IconColourSheet(icon: MutableState<String>, colour: MutableState<String>, close: () -> Unit) {
    FieldSheet("Icon and colour", null, LpIcons.appearance, close) {
        Label("Icon", small = true, muted = true)
        ChipBox {
            // Each chip's label is its key with the first letter upper-cased, such as "server"
            // giving "Server".
            for ((key, glyph) in serverIcons) {
                val on = icon.value == key
                PillButton(key.replaceFirstChar { it.uppercase() }, glyph, { icon.value = key },
                    style = if (on) PillStyle.PRIMARY else PillStyle.OUTLINED, compact = true)
            }
        }
        Label("Colour", small = true, muted = true)
        ChipBox {
            for ((key, _) in serverColours) {
                val on = colour.value == key
                // Only the picked colour's chip carries the check icon.
                PillButton(key.replaceFirstChar { it.uppercase() }, if (on) LpIcons.check else null, { colour.value = key },
                    style = if (on) PillStyle.PRIMARY else PillStyle.OUTLINED, compact = true)
            }
        }
    }
}

/**
 * After a rename: what else carries the old name (the hostname, the SSH names), each ticked to be
 * renamed too, then Rename runs the ticked ones.
 */
@Composable
fun RenameScreen(c: Controller, serverId: String) {
    val hub = c.sshNames
    // The server is looked up again on each composition, so a name stored by Save is seen here.
    val s = hub.fresh(serverId)
    // A server that is gone sends the user Home and draws nothing.
    if (s == null) { c.screen = Screen.Home; return }
    val typed = remember(serverId) { mutableStateOf(s.name) }
    val error = remember(serverId) { mutableStateOf<String?>(null) }
    // The server's own SSH names, each with the name it becomes.
    val names = remember(serverId) { s.sshNames.map { mutableStateOf(it.name) to mutableStateOf(it.name) } }
    JobPage(
        "Rename", s.name, LpIcons.edit, { c.goBack() }, s,
        footer = {
            val problem = hub.nameProblem(s, typed.value).takeIf { typed.value.trim() != s.name }
            PillButton("Rename", LpIcons.check, {
                // Cleared on each press, so only errors from this press are shown.
                error.value = null
                val n = typed.value.trim()
                // The name is stored only when it differs from the current one.
                if (n != s.name) c.upsert(s.copy(name = n))
                // Each SSH name is renamed in its own file; the first failure is said.
                for ((old, now) in names) {
                    // A name renamed by an earlier press is then known by its new name.
                    hub.rename(hub.fresh(serverId) ?: s, old.value, now.value)
                        .let { if (it == null) old.value = now.value.trim() else if (error.value == null) error.value = it }
                }
                // The ticked changes of the plan, the server's own name among them, run over SSH.
                hub.plan?.takeIf { p -> p.changes.any { it.ticked } }?.let { p ->
                    c.scope.launch { if (hub.runRename(s, p).exit != 0) c.say("$n kept its old name on the server itself.", error = true) }
                }
                // The page is left only when every SSH rename succeeded; the launched run is not
                // awaited, and its failure arrives later through c.say.
                if (error.value == null) c.goBack()
            }, Modifier.fillMaxWidth(), PillStyle.PRIMARY, enabled = problem == null)
        },
    ) {
        PageCard(LpIcons.server, "Its name here") {
            // A problem is shown only when the typed name differs from the current one; input is
            // cut to 40 characters.
            LpField("Name", typed.value, { typed.value = it.take(40) },
                error = hub.nameProblem(s, typed.value).takeIf { typed.value.trim() != s.name })
        }
        // The SSH names card shows only when the hub is available and the server has SSH names.
        if (hub.available && names.isNotEmpty()) {
            PageCard(LpIcons.terminal, "SSH names", "The names you type after ssh on this computer") {
                for ((old, now) in names) {
                    // The label is the old name, which becomes the new one after a successful
                    // rename.
                    LpField(old.value, now.value, { now.value = it.trim() })
                }
            }
        }
        hub.plan?.let { plan ->
            PageCard(LpIcons.list, "Also renamed", plan.newName) {
                for (ch in plan.changes) {
                    // A change that isn't tickable ignores the toggle.
                    ToggleRow(ch.title, ch.detail, ch.ticked) { if (ch.tickable) ch.ticked = it }
                }
            }
        }
        // Shows the first SSH rename failure of the last press.
        error.value?.let { NoteLine(it, Lp.red, LpIcons.warn) }
    }
}
