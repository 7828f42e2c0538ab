package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.server.Encrypt

/**
 * Logins usable on [s]: the configured [Server.sshUser] first (root when blank), then the logins
 * recorded in [Server.paired], then every other non-expired account whose keys match this
 * device's key fingerprint. De-duplicated, first-seen order.
 */
fun loginsOf(c: Controller, s: Server): List<String> {
    val main = s.sshUser.ifBlank { "root" }
    // Any failure in reading the device key or parsing its fingerprint gives null, which turns off
    // key-based matching entirely.
    val fp = runCatching { c.ssh.deviceKey(false) }.getOrNull()
        ?.let { runCatching { Encrypt.parseFingerprint(c.ssh.fingerprints(it))?.second }.getOrNull() }
    // Keys match only when the fingerprint strings are equal. Expired accounts and the main login
    // are left out here.
    val extras = if (fp.isNullOrBlank()) emptyList()
    else (c.users.users(s).orEmpty()).filter { u ->
        !u.expired && u.name != main && u.keys.any { it.fp == fp }
    }.map { it.name }
    // distinct keeps first occurrences, so main stays first even when paired logins repeat it.
    return (listOf(main) + (s.paired?.logins ?: emptyList()) + extras).distinct()
}

/** The "log in as" picker for the host [s], sheet-shell. Tapping a login closes the sheet and calls
 *  [openAs] as that user. [alts] are extra actions listed after the logins; each closes the sheet
 *  then runs. */
@Composable
fun LoginsSheet(
    c: Controller, s: Server, logins: List<String>,
    alts: List<Pair<String, () -> Unit>>, close: () -> Unit, openAs: (String) -> Unit,
) {
    LpSheet("Log in as", s.name, onClose = close, icon = LpIcons.signIn) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            logins.forEachIndexed { i, u ->
                EntryBox(false, Modifier.clickable(role = Role.Button) { close(); openAs(u) }, i > 0) {
                    LoginsSheetEntry(u, s, c)(this)
                }
            }
            alts.forEach { (label, go) ->
                EntryBox(false, Modifier.clickable(role = Role.Button) { close(); go() }) {
                    loginLabelContent(label)
                }
            }
        }
    }
}

/** One extra action under the logins: its label and an arrow. */
@Composable
private fun loginLabelContent(label: String) {
    androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        androidx.compose.material3.Text(label, Modifier.weight(1f), color = Lp.cyan,
            style = androidx.compose.material3.MaterialTheme.typography.bodyLarge)
        androidx.compose.material3.Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint)
    }
}
