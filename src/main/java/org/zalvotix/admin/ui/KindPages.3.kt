package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.AddKind
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.app.Roles

@Composable
fun KindHavePage(c: Controller) {
    val ins = c.installer
    // With no kind chosen yet, the page falls back to mail.
    val k = ins.kind ?: AddKind.MAIL
    // Unpaired servers reachable over SSH that don't already serve this kind
    val mine = c.servers.filter {
        // A null pairing counts as unpaired. Kinds other than mail and backups match no server,
        // leaving only the address row.
        it.paired?.isMember() != true && c.hasSsh(it) && when (k) {
            // A null role result counts as not serving mail, so the server stays listed.
            AddKind.MAIL -> Roles.has(it, Product.LIBREPOST) != true
            AddKind.BACKUPS -> !c.backupServers.isBackupServer(it)
            else -> false
        }
    }
    PageHero(kindIcon(k), "Which server?", k.title, kindTone(k))
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        mine.forEach { s ->
            val sub = if (s.host.isBlank()) s.sshAlias ?: "" else s.host
            PageRow(
                null,
                icon = { ServerIcon(s, 40.dp) }, title = s.name, subtitle = sub,
                onClick = { ins.useFor(k, s) },
            )
        }
        // Always shown, even when no server matches, and passes no server to useFor.
        PageRow(LpIcons.terminal, "A server by its address", "Any server you can reach over SSH.",
            tone = TileTone.GREEN, onClick = { ins.useFor(k, null) })
    }
}
