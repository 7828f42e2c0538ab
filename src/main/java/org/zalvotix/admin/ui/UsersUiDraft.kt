// UserSheet, moved as written from UsersUi.kt, stays out of the build: it is drafted against a "portal key" grant
// that exists nowhere in this program: buildAuthorizedKey with its AUTHORIZED_KEY_LOCK and AUTHORIZED_KEY_LOCK_USER
// lines, a ServerUser.system flag for the account the server software runs as (the users read lists no such account),
// resetPassword(s, name, typed, sudo), a reset that also adds the account to the sudo group (UsersHub has no sudo
// step), PubKey.since, when a key took effect (the read collects no such time), and a KeyRow row. UsersUi.kt composes
// the sheet of the project's own parts, UserSheetCardContent and UserSheetKeysContent, instead; see the README.
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerUser
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.KeyHistory
import org.zalvotix.admin.model.Server

/** One server user's page: its marks, the portal's key and the password,
 *  its keys and removed keys, and locking. */
@Composable
private fun UserSheet(controller: Controller, s: Server, name: String, close: () -> Unit) {
    val hub = controller.users
    // If the account has gone from the list, for example after a refresh, the page clears its
    // selection. The server's list then shows again on the next pass.
    val u = hub.user(s, name) ?: run {
        hub.openUser = null
        return
    }
    val app = name == hub.appLogin(s)
    val busy = hub.busy[s.id] == true
    // Keyed by name, so opening another account starts with a fresh failure, password field,
    // toggle and dialog.
    val error = remember(name) { mutableStateOf<String?>(null) }
    val typed = remember(name) { mutableStateOf("") }
    var ownPw by remember(name) { mutableStateOf(false) }
    var ask by remember(name) { mutableStateOf<Ask?>(null) }
    // Removed keys start shown or hidden as the history setting says.
    var showOld by remember(name) { mutableStateOf(hub.historyOpen) }
    val clip = LocalClipboardManager.current
    // Back returns to the server's list of logins.
    val back = { hub.openUser = null; hub.shownOnce.clear() }

    // Clears the last failure, then shows whatever the job returns as the new one.
    fun run(body: suspend () -> String?) {
        // The old failure is cleared at once, before the job starts. A job that returns null
        // leaves nothing shown.
        error.value = null
        controller.scope.launch { error.value = body() }
    }

    LpSheet(name, s.name, onBack = back, onClose = close, icon = LpIcons.user) {
        UserMarks(u, app)
        if (app) NoteLine("This is how ${Brand.name} gets in. Changes here ask twice.", Lp.cyan, LpIcons.infoCircle)
        // One place for failures, from the buttons and the dialog both.
        error.value?.let { NoteLine(it, Lp.amber, LpIcons.warn) }

        // The command that gives the portal a key on this account, and the password.
        LpCard {
            SectionLabel("Portal key")
            // The key name defaults to name@portal and is kept for each account.
            val comment = remember(name) { mutableStateOf("$name@portal") }
            TextBox(comment, "Key name", "$name@portal")
            val cmd = buildAuthorizedKey(u.name, comment.value)
            // An empty command means the account name or key name cannot be used, so there is
            // nothing to copy.
            if (cmd.isEmpty()) {
                Caption("Only a name with letters, digits, . _ - can be used.")
            } else {
                // The lock line is only shown. The copy button puts just cmd on the clipboard.
                CellText(
                    if (u.system) "$cmd\n$AUTHORIZED_KEY_LOCK"
                    else "$cmd\n$AUTHORIZED_KEY_LOCK_USER",
                    color = Lp.text, mono = true
                )
                Caption("Run it as root on the server — either one adds a key the portal can log in with.")
                LookButton(
                    if (u.system) "Copy sudo grant" else "Copy SSH command",
                    LpIcons.copy, primary = true
                ) { clip.setText(AnnotatedString(cmd)); controller.say("Copied") }
                Caption("Once that works the portal keeps it — and the key can be removed from this list afterwards.")
            }

            // The system account gets no password reset at all, only the key command above.
            if (u.system) {
                Caption("This is the account the ${Brand.name} server runs as. Its keys and its password cannot be changed here — a wrong edit locks the portal out of its own server. Remove this user on the server itself if something on disk is wrong.")
            } else {
                FieldLabel("Reset password")
                TextBox(typed, "New password", "")
                Caption("${Brand.name} will ask for it now — and notice if the account later has a different one than this.")
                VSpace(8)
                ToggleRow("Also perform privileged operations (sudo)", null, ownPw) { ownPw = it }
                // Disabled while the field is blank or the server has a job running.
                LookButton("Reset password", LpIcons.key, primary = true, enabled = typed.value.isNotBlank() && !busy) {
                    // With sudo, the reset waits for the confirm dialog. Without it, the reset
                    // runs at once. Either way the typed password is cleared once the reset call
                    // returns.
                    if (ownPw) ask = Ask("Give $name sudo?", "The password will be typed to sudo, setting it and adding it to the sudo group. Privileged access is hard to take back.", "Give sudo") {
                        run { hub.resetPassword(s, name, typed.value, true); typed.value = ""; null }
                    }
                    else run { hub.resetPassword(s, name, typed.value, false); typed.value = ""; null }
                }
            }
        }

        // The account's keys, then the ones removed from it.
        val old = hub.history(s, name)
        LpCard {
            val keys = u.keys
            // Admin and system accounts never get a Remove button. The same rule hides the lock
            // card below.
            val deletable = !u.system && !u.admin
            keys.forEachIndexed { i, k ->
                val inEffect = k.since > 0L
                // k.since above zero counts as in effect. The detail shows only the first 58
                // characters of the key body.
                KeyRow(
                    leading = {
                        val color = if (inEffect) Lp.green else Lp.muted
                        Box(Modifier.padding(top = 8.dp)) { StatusDot(color) }
                    },
                    title = k.comment.ifBlank { "A key without a name" } + if (inEffect) " (in effect)" else " (not in effect)",
                    detail = k.body.take(58),
                    last = i == keys.lastIndex,
                    trailing = if (deletable) {
                        { KeyPill("Remove") { ask = Ask("Remove this key?", "“${k.comment.ifBlank { "a key without a name" }}” will stop letting anyone with its private key log in to $name on this server.", "Remove key") { run { hub.removeKey(s, name, k.fp) } } } }
                    } else {
                        // Admin and system accounts keep their keys here.
                        null
                    }
                )
            }
            if (old.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .clickable { showOld = !showOld }, verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(Modifier.weight(1f)) { CardTitle(LpIcons.clock, "No longer active", plural(old.size, "key")) }
                    Icon(LpIcons.chevronDown, if (showOld) "Hide" else "Show", Modifier.size(20.dp), Lp.faint)
                }
                // Put back here passes this account's name; the server-wide card puts keys back
                // without it.
                if (showOld) HistoryRows(controller, old) { h ->
                    controller.scope.launch { putBackKey(controller, h, name) }
                }
            }
        }

        LpCard {
            if (!u.system && !u.admin) {
                Caption("Locking stops any login — keys and ${name}'s own password alike — without deleting anything. Removing the account is not part of ${Brand.name}.")
                if (u.locked) LookButton("Unlock account", LpIcons.unlock, busy = busy) {
                    run { hub.setLocked(s, name, false); null }
                }
                else LookButton("Lock account", LpIcons.lock, danger = true, busy = busy) {
                    ask = Ask("Lock $name?", "All of ${name}’s keys stop working right away and their password is locked. Nothing is deleted; only unlocking brings it back.", "Lock account") {
                        run { hub.setLocked(s, name, true); null }
                    }
                }
            }
        }
    }
    ask?.let {
        ConfirmDialog(
            it.title,
            it.body,
            it.action,
            {
                // ask is cleared before go runs. it still holds the dialog's Ask, so the job
                // starts after the dialog has closed.
                ask = null; it.go()
            },
            { ask = null })
    }
}
