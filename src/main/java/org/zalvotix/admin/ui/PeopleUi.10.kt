package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

// Server logins card: loads a server's users, lists each login, and opens the users sheet.
@Composable
private fun ServerLoginsCard(controller: Controller, s: Server) {
    val hub = controller.users
    // Keyed on the server id, so it reruns when the card shows another server, and it loads only
    // when no list is cached yet.
    LaunchedEffect(s.id) { if (hub.users(s) == null) hub.load(s) }
    val list = hub.users(s)
    val app = hub.appLogin(s)
    LpCard {
        CardTitle(
            LpIcons.key,
            "Server logins",
            list?.let { it.size.plural("login") } ?: "Looking…",
        ) {}
        hub.errors[s.id]?.let { note ->
            VSpace(8)
            NoteLine(note, Lp.amber, LpIcons.warn)
        }
        list?.forEachIndexed { i, u ->
            Column(Modifier.fillMaxWidth().clickable { hub.open = s.id; hub.openUser = u.name }) {
                ListRowItem(
                    icon = if (u.uid == 0) LpIcons.shield else LpIcons.user,
                    iconColor = if (u.locked) Lp.muted else Lp.cyan,
                    isFirst = i == 0,
                    trailing = {},
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(u.name, fontSize = 13.sp, color = Lp.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Mono(
                            "uid ${u.uid} · gid ${u.primaryGroup} · ${u.shell.ifBlank { "(no shell)" }} · " +
                                "${if (u.expiry <= 0) "no expiry" else "expires " + relativeDate(u.expiry)}",
                            size = 9.5,
                            color = Lp.muted,
                            maxLines = 1,
                        )
                    }
                    // APP takes precedence, so a uid 0 app login shows APP, not OWNER; LOCKED can
                    // still appear beside either.
                    if (app == u.name) LpPill("APP", Lp.cyan)
                    else if (u.uid == 0) LpPill("OWNER", Lp.amber)
                    if (u.locked) {
                        Spacer(Modifier.width(6.dp))
                        LpPill("LOCKED", Lp.muted)
                    }
                }
            }
        }
    }

    // Only the card whose server matches open shows the sheet.
    if (hub.open == s.id) UsersSheet(controller, s)
}

// A short relative phrase for a future Unix timestamp:
// "in 3 days" / "in 5 hr" / "in 20 min" / "any moment".
private fun relativeDate(epochSeconds: Long): String {
    // A past timestamp gives dt <= 0 and reads "any moment". Division truncates, so 3599 s gives
    // "in 59 min" and 90000 s gives "in 1 days".
    val dt = epochSeconds - java.time.Instant.now().epochSecond
    return when {
        dt <= 0 -> "any moment"
        dt < 3600 -> "in ${dt / 60} min"
        dt < 86400 -> "in ${dt / 3600} hr"
        else -> "in ${dt / 86400} days"
    }
}
