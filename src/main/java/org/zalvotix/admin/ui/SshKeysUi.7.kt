package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.util.TimeZone
import org.zalvotix.admin.app.Commands
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.SudoGrant
import org.zalvotix.admin.health.SudoGrantState
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.SshName
import org.zalvotix.admin.model.plural

/**
 * "More settings": one row per setting (admin password, names, connection,
 * history), each opening its own sheet. The card shows only once one of its
 * rows has something to show.
 */
@Composable
fun MoreSettingsCard(c: Controller, s: Server) {
    // Keyed on the server id, so switching servers closes any open sheet.
    val sheet = remember(s.id) { mutableStateOf<String?>(null) }

    // Sudo states drive the "admin commands without a password" row.
    val sud = c.sudo
    // Reloads the sudo state whenever the server changes, and only when SSH is available.
    LaunchedEffect(s.id) { if (c.hasSsh(s)) sud.load(s) }
    val unknown = if (c.hasSsh(s)) sud.state(s) else null

    // The admin-password row is hidden without SSH, until a sudo state is loaded, for root logins,
    // and for Unknown states whose reason starts with "ZalvoTix is not".
    val hasSudo = c.hasSsh(s) && unknown != null && unknown !is SudoGrantState.Root &&
        !(unknown is SudoGrantState.Unknown && unknown.why.startsWith("ZalvoTix is not"))

    // The UTC offset is taken at the current time, so daylight saving is applied when the grant
    // time is shown.
    val offsetMs = TimeZone.getDefault()
        .getOffset(c.p.now().toLong()).toLong()
    // With no SSH names, the alias is shown as a single "yours" name. Old names are never listed.
    val shownNames = (s.sshNames.ifEmpty {
        listOfNotNull(s.sshAlias?.let { SshName(it, "yours") })
    }).filter { !it.old }
    val hasNames = c.sshNames.available && shownNames.isNotEmpty()

    // Connection: port, address, and any registered private-network devices.
    val target = Commands.sshTarget(s, c.hosts)
    val unlockAt = Commands.unlockTarget(s, c.hosts)
    val peers = c.status[s.id]?.lp?.vpnPeers.orEmpty()
    val hasConn = target != null || unlockAt != null || peers.isNotEmpty()

    val old = c.users.history(s)
    val hasOld = old.isNotEmpty()

    // When no row has anything to show, neither the card nor any sheet is drawn.
    if (!hasSudo && !hasNames && !hasConn && !hasOld) return

    fun close() { sheet.value = null }

    LpCard {
        CardTitle(LpIcons.sliders, "More settings", "Admin password, names, connection, history")
        VSpace(10)
        var first = true
        // True for the first row only.
        fun f() = first.also { first = false }
        if (hasSudo) {
            SettingLine(f(), LpIcons.lock, "Admin commands without a password",
                SudoGrant.line(unknown, c.p.now(), offsetMs),
                onClick = { sheet.value = "sudo" })
        }
        if (hasNames) {
            // For names a, b, c, d this gives "a, b and 2 more".
            val names = shownNames.take(2).joinToString(", ") { it.name } +
                if (shownNames.size > 2) " and ${shownNames.size - 2} more" else ""
            SettingLine(f(), LpIcons.terminal, "SSH names", names, onClick = { sheet.value = "names" })
        }
        if (hasConn) {
            // "Private network" appears at most once. A private target on port 22 with two peers
            // gives "Private network · port 22 · " and then the device count. An empty result
            // falls back to "SSH and disk unlock".
            val value = listOfNotNull(
                if (peers.isNotEmpty()) "Private network"
                else if (target?.first?.let { Commands.isPrivateAddress(it) } == true)
                    "Private network" else null,
                target?.let { "port ${it.second}" },
                if (peers.isNotEmpty()) plural(peers.size, "device") else null,
            ).joinToString(" · ").ifBlank { "SSH and disk unlock" }
            SettingLine(f(), LpIcons.terminal, "Connection", value, onClick = { sheet.value = "conn" })
        }
        if (hasOld) {
            SettingLine(f(), LpIcons.clock, "No longer active",
                plural(old.size, "old key") + " removed",
                onClick = { sheet.value = "old" })
        }
    }

    // Cards drawn inside the sheets are flat.
    CompositionLocalProvider(LocalFlatCards provides true) {
        when (sheet.value) {
            "sudo" -> LpSheet("Admin commands without a password", s.name, { close() },
                icon = LpIcons.lock) { sudoSheetContent(c, s) }
            "names" -> LpSheet("SSH names", s.name, { close() },
                icon = LpIcons.terminal) { namesSheetContent(c, s) }
            "conn" -> LpSheet("Connection", s.name, { close() },
                icon = LpIcons.terminal) { connSheetContent(c, s) }
            "old" -> LpSheet("No longer active", s.name, { close() },
                icon = LpIcons.clock) { oldSheetContent(c, old) }
        }
    }
}

/** Title, explanation and icon for the kind of access a key gives. */
fun accessLook(c: Controller, key: String): AccessLook = when (key) {
    "root" -> AccessLook("Admin (root)", "Lets it fix and update things as the admin", LpIcons.wrench)
    "login" -> AccessLook("Sign in", "Lets this ${here(c)} log in to the server", LpIcons.user)
    "unlockkey" -> AccessLook("Reach the locked screen",
        "After a restart, gets this ${here(c)} to the disk's lock screen", LpIcons.unlock)
    else -> AccessLook("Disk encryption password",
        "Unlocks the disk there, so the server can start", LpIcons.key)
}
