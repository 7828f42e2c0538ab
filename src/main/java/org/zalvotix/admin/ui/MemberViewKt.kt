/*
 * Draws the member profile card for one paired server, with the device sheet and the two dialogs
 * it can open. ProfileCard reads the server's paired account and the controller's per-server
 * device and tile maps, and keeps three remembered flags. Tapping a row sets a flag, and the next
 * recomposition shows the matching sheet or dialog after the card; each one closes by clearing its
 * own flag. Navigation rows hand off to the controller instead.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.Fmt

/**
 * The member's name, role and the account controls (changing the password,
 * saving the sign-in, device sign-outs), as rows on a page.
 */
@Composable
internal fun ProfileCard(c: Controller, s: Server, notices: Int?, showNotices: Boolean) {
    // With no paired account nothing is drawn, dialogs included; the return comes before any
    // remember call, so the flags exist only for paired servers.
    val paired = s.paired ?: return
    // Plain remember, so these flags last only while this composable stays in composition:
    // changing opens the password dialog, savingLogin the vault dialog, places the device sheet.
    val changing = remember { mutableStateOf(false) }
    val savingLogin = remember { mutableStateOf(false) }
    val places = remember { mutableStateOf(false) }
    // Falls back to the raw person value when there is no display name; this one name feeds the
    // initials, heading, sheet subtitle and device titles.
    val name = paired.personName ?: paired.person
    // Null when the controller has no device list for this server, which hides the devices row and
    // the sheet; the subtitle then gets a null count.
    val devices = c.pair.devices[s.id]
    LpCard {
        // Initials badge beside the member's name, role and device count.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(40.dp).iconBoxFill(Lp.cyan, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    AccountWords.initials(name), color = Lp.strong,
                    fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(name, Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
                // Null phrases are dropped and the rest are joined with a middle dot, so a role
                // and a device phrase read "role · devices".
                Text(
                    listOfNotNull(
                        AccountWords.role(c.pair.roleOf(s, paired.person, paired.role)),
                        AccountWords.signedIn(devices?.size),
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Column(Modifier.padding(top = Spacing.headerGap), verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            // Opens the server's notices.
            if (showNotices) {
                // Orange only for a positive count: 3 gives orange, 0 or null gives blue. The tap
                // loads the notices before switching the screen.
                PageRow(
                    icon = LpIcons.bell, title = "Notifications", subtitle = MemberWords.notices(notices),
                    tone = if (notices != null && notices > 0) TileTone.ORANGE else TileTone.BLUE,
                    onClick = remember(c, s) { { c.notices.load(s); c.screen = Screen.Notices } },
                )
            }

            // A member without a password is asked to choose one; others can change theirs.
            if (paired.needsPassword) {
                PageRow(
                    icon = LpIcons.key, title = "Choose your password",
                    subtitle = "You don't have one yet", tone = TileTone.AMBER,
                    onClick = remember(c, s) { { c.go(Screen.ChoosePassword(s.id)) } },
                )
            } else {
                PageRow(
                    icon = LpIcons.key, title = "Password",
                    subtitle = "Change the password you sign in with",
                    onClick = { changing.value = true },
                )
            }

            // Offered when a sign-in is waiting to be saved in the vault.
            if (paired.vaultLoginPending && !paired.needsPassword) {
                PageRow(
                    icon = LpIcons.lock, title = "Save in LibreVault",
                    subtitle = "Keep your ${s.name} sign-in in your vault",
                    tone = TileTone.AMBER,
                    onClick = { savingLogin.value = true },
                )
            }

            // How many of the server's apps use single sign-on.
            val ssoCount = c.pair.tiles[s.id]?.count { it.signin == "sso" }
            // Null when no tiles are known for the server; the row appears only for a positive
            // count, e.g. 1 gives "One login for 1 app" and 4 gives "One login for 4 apps". It has
            // no onClick.
            if (ssoCount != null && ssoCount > 0) {
                PageRow(
                    icon = LpIcons.link, title = "App logins",
                    subtitle = if (ssoCount == 1) "One login for 1 app" else "One login for $ssoCount apps",
                    tone = TileTone.GREEN,
                )
            }

            // The devices this member is signed in on; the row opens the list of them.
            if (devices != null) {
                PageRow(
                    icon = LpIcons.monitor, title = "Where you're signed in",
                    subtitle = plural(devices.size, "device"),
                    onClick = { places.value = true },
                )
            }
        }
    }
    // Devices is read again on each recomposition; if it turns null while the flag is set, the
    // sheet hides but the flag stays true, so it shows again once a list arrives.
    if (places.value && devices != null) {
        LpSheet(title = "Where you're signed in", sub = name, onClose = { places.value = false },
            icon = LpIcons.monitor) {
            // Only the exact platform strings android and ios get the phone icon; any other value
            // gets the monitor.
            devices.forEach { d ->
                val icon = if (d.platform == "android" || d.platform == "ios") LpIcons.phone else LpIcons.monitor
                // The title uses the raw label together with the owner name, platform, whether
                // this is the current device, and the kind read from c.p.device.
                val deviceName = DeviceNames.title(
                    raw = d.label,
                    owner = name, platform = d.platform, thisDevice = d.current,
                    hereKind = c.p.device.kind,
                )
                // How long ago it was last seen, as a phrase rather than a timestamp.
                val seen = Fmt.isoAgo(
                    d.lastSeen, c.p.now().toLong(),
                )?.let { "Last seen $it" } ?: "Not seen yet"
                PageRow(
                    icon = icon, title = deviceName, subtitle = seen,
                    trailing = when {
                        // The current device gets no trailing chip, so it cannot be signed out
                        // from here; every other device gets a red Sign out chip passing the
                        // server and that device's id to signOutDevice.
                        d.current -> null
                        else -> ({
                            MetaChip("Sign out", LpIcons.x, Lp.red, {
                                c.pair.signOutDevice(s, d.id)
                            })
                        })
                    },
                )
            }
        }
    }
    // The two flags are independent, so both dialogs can be open at the same time; each closes
    // through its callback clearing only its own flag.
    if (changing.value) PasswordDialog(c, s) { changing.value = false }
    if (savingLogin.value) SaveLoginDialog(c, s) { savingLogin.value = false }
}
