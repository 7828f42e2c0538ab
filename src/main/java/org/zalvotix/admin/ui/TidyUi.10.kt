package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/** The "Tidy backups" card, which opens the backup tidy screen for [s].
 * Renders nothing when the server cannot be tidied. */
@Composable
fun TidyBackupsCard(c: Controller, s: Server) {
    // Returning before LpCard composes no card or button at all.
    if (!c.tidy.canOpen(s)) return
    // The server that holds this server's backups, if any.
    val sourceState = c.backupServers.sourceFor(s)
    // Null when no source is known, leaving the title slot empty.
    val source = sourceState?.first
    LpCard {
        CardTitle(
            icon = LpIcons.sparkle,
            title = "Tidy backups",
            subtitle = "Remove old copies safely"
        ) {
            // The name appears only when another server holds the backups; a server holding its
            // own shows none.
            if (source != null && source != s) Text(source.name)
        }
        Spacer(Modifier.height(Dim.headerGap))
        PillButton(
            text = "Tidy backups",
            icon = LpIcons.sparkle,
            onClick = { c.tidy.open(s) },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.PRIMARY
        )
    }
}
