/*
 * Shows the sheet for adding a backup source to server `s`, and which screen it shows is chosen by
 * `hub.addMode[s.id]`. With no entry it offers two ways. "mine" lists the servers from
 * `addableSources`, and each button calls `hub.addSource` in a coroutine. "hand" is a two-step
 * form whose state lives in `hub.hand(s)`. `lookAtSource` fills `look`, and the user then compares
 * the fingerprint and either calls `addSourceByHand` or clears `look` to return to the fields.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.AcceptInstall
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

// Servers that could be added as a source of `bs`: signed in over SSH, not a
// paired member, not a backup server or a basic one, and not already its source.
fun addableSources(c: Controller, bs: Server): List<Server> = c.servers.filter { o ->
    o.id != bs.id && o.paired?.isMember != true &&
        !c.backupServers.isBackupServer(o) && c.caps.of(o)?.basic != true &&
        c.hasSsh(o) && c.backupServers.sourceFor(o)?.first?.id != bs.id
}

@Composable
fun AddSourceSheet(c: Controller, s: Server, close: () -> Unit) {
    val hub = c.backupServers
    // A null mode, or any value other than "mine" or "hand", falls through to the choice screen.
    val mode = hub.addMode[s.id]
    // Going back leaves the chosen way and clears what was typed by hand.
    val back: () -> Unit = remember(hub, s) {
        {
            hub.addMode.remove(s.id)
            // Only the lookup result, the warning and the success text are reset here, so the
            // typed address, code and name stay in the hand state for the next visit.
            hub.hand(s).run {
                look = null
                error = ""
                done = ""
            }
        }
    }
    when (mode) {
        "mine" -> LpSheet("One of my servers", sub = "Added to ${s.name} by itself",
            onClose = close, onBack = { back() }, icon = LpIcons.server) {
            // The list is recomputed from controller state on each recomposition, so a server
            // drops out once it becomes a source of `s`.
            val list = addableSources(c, s)
            // An empty list shows only this note, because the `forEachIndexed` below then draws
            // nothing.
            if (list.isEmpty()) {
                NoteLine("Every server you can sign in to is already a source here, or none runs ZalvoTix. " +
                    "Use \"A server I can't sign in to\" for another.", Lp.muted, LpIcons.infoCircle)
            } else {
                NoteLine("The server opens a one-time connection and " + s.name +
                    " connects to it. The server never reaches out, and nothing is typed.",
                    Lp.cyan, LpIcons.infoCircle)
            }
            list.forEachIndexed { i, o ->
                EntryBox(i == 0) {
                    // The scope is tied to this entry's composition, so the launched `addSource`
                    // is cancelled if the entry leaves the screen before it finishes.
                    val scope = rememberCoroutineScope()
                    PillButton(o.name, LpIcons.plus, { scope.launch { hub.addSource(c, s, o) } },
                        Modifier.fillMaxWidth(), PillStyle.OUTLINED)
                }
            }
        }

        "hand" -> HandAddSheet(c, s, close, { back() })

        else -> LpSheet("Add a source", sub = "A server that sends its backups to ${s.name}",
            onClose = close, icon = LpIcons.plus) {
            ChoiceRow(true, LpIcons.server, "One of my servers", "The app does it for you") {
                // The mode is keyed by server id, so each server keeps its own chosen way while
                // the sheet is reopened.
                hub.addMode[s.id] = "mine"
            }
            ChoiceRow(false, LpIcons.link, "A server I can't sign in to",
                "Its address and a code from its Backups page") {
                hub.addMode[s.id] = "hand"
            }
        }
    }
}

@Composable
private fun ChoiceRow(first: Boolean, icon: ImageVector, title: String, line: String, go: () -> Unit) {
    // The whole row is the click target, with `Role.Button` so accessibility services announce it
    // as a button.
    EntryBox(first, Modifier.clickable(role = Role.Button, onClick = go)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, Lp.cyan, 34.dp)
            Spacer(Modifier.width(12.dp))
            // The weight gives the text column the leftover width, which keeps the arrow icon
            // pinned to the right edge.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                Text(line, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
        }
    }
}

/** A source the app cannot sign in to, added from its address and the code its Backups page shows. */
@Composable
private fun HandAddSheet(c: Controller, s: Server, close: () -> Unit, back: () -> Unit) {
    val hub = c.backupServers
    val h = hub.hand(s)
    val scope = rememberCoroutineScope()
    LpSheet("A server I can't sign in to", sub = "Added to ${s.name} with its code",
        onClose = close, onBack = back, icon = LpIcons.link) {
        // A non-blank `done` hides the form and shows only the success text. "Done" clears it
        // before closing so that the old message is not shown again next time.
        if (h.done.isNotBlank()) {
            SuccessBox(h.done)
            PillButton("Done", LpIcons.check, { h.done = ""; close() }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            return@LpSheet
        }

        val look = h.look
        if (look == null) {
            NoteLine("On that server open Backups, Connect to a LibreBackup. It shows a code and its address. " +
                "Type them here and " + s.name + " connects to it.", Lp.muted, LpIcons.infoCircle)
            // The address is trimmed on every keystroke, and each field clears `error` so that a
            // stale warning disappears as soon as the user edits.
            LpField("Its address", h.address, { h.address = it.trim(); h.error = "" },
                placeholder = "backups.example.org:8443")
            LpField("The code it shows", h.code, { h.code = it; h.error = "" },
                placeholder = "ABCD-EFGH-JKMN", format = Typing.upperNoSpaces(14))
            LpField("A name for it here", h.name, { h.name = it; h.error = "" },
                placeholder = "my-server", format = Typing.lowerNoSpaces(40))
        } else {
            // A blank name reads as "the server". A blank version adds nothing, while "2.1" adds "
            // (ZalvoTix 2.1)".
            val who = look.name.takeIf { it.isNotBlank() } ?: "the server"
            val version = look.version.takeIf { it.isNotBlank() }?.let { " (ZalvoTix $it)" } ?: ""
            NoteLine(s.name + " reached " + who + version + ". Check that this fingerprint is the one on its " +
                "Backups page. If it is, add it. If not, stop: something may be in the way.",
                Lp.cyan, LpIcons.infoCircle)
            InsetPanel { LookDetails(look) }
        }

        // The warning is shown on both steps, under the fields or under the fingerprint details.
        if (h.error.isNotBlank()) NoteLine(h.error, Lp.amber, LpIcons.warn)

        if (look == null) {
            // "Look at it" is enabled only when all three fields are non-blank. For example, an
            // address and a code with an empty name leaves it disabled.
            val ready = h.address.isNotBlank() && h.code.isNotBlank() && h.name.isNotBlank()
            PillButton("Look at it", LpIcons.search, { scope.launch { hub.lookAtSource(s) } },
                Modifier.fillMaxWidth(), PillStyle.FILLED, ready, busy = h.busy, busyLabel = "Looking…")
        } else {
            PillButton("It matches, add it", LpIcons.check, { scope.launch { hub.addSourceByHand(s) } },
                Modifier.fillMaxWidth(), PillStyle.POSITIVE, busy = h.busy, busyLabel = "Adding…")
            // This makes no call to the hub. Clearing `look` returns the sheet to the typed fields
            // with their values kept, so they can be corrected and looked up again.
            PillButton("It doesn't match", LpIcons.x, { h.look = null }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        }
    }
}

// What the reached server says it is: its name, its version and the fingerprint to compare.
@Composable
private fun LookDetails(look: AcceptInstall) {
    // A blank name or version hides that fact, while the fingerprint is always shown because it is
    // the value the user must compare.
    if (look.name.isNotBlank()) Fact(look.name, LpIcons.server)
    if (look.version.isNotBlank()) Fact("ZalvoTix " + look.version, LpIcons.infoCircle)
    FingerprintText(look.fingerprint)
}
