/*
 * Draws one row of a logins sheet: a badge, the login name with a caption, and either a "Default"
 * tag or a "Make default" button. The row compares its user with the server's SSH user, treating a
 * blank SSH user as root, and hands any change to the controller.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * Returns a ColumnScope lambda rather than drawing directly, so the caller decides which column
 * holds the row.
 */
internal fun LoginsSheetEntry(user: String, server: Server, controller: Controller): @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The shield appears only when the name is exactly "root", whatever the server's SSH user
        // is.
        IconBadge(
            icon = if (user == "root") LpIcons.shield else LpIcons.user,
            tint = Lp.Cyan,
            size = 36.dp,
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1f lets the text take the spare width, keeping the tag or button at the right
        // edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = user, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            // A blank SSH user means the app logs in as root.
            val currentUser = if (server.sshUser.isBlank()) "root" else server.sshUser
            Text(
                text = if (user == currentUser) "The login this app uses" else "Allowed for this device",
                color = Lp.Faint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(8.dp))
        // This repeats the blank-to-root rule from the caption, so both must change together. For
        // example, with sshUser "" and user "root", isCurrent is true and the tag shows.
        val isCurrent = user == (if (server.sshUser.isBlank()) "root" else server.sshUser)
        if (isCurrent) {
            Tag(text = "Default")
        } else {
            // The lambda is kept across recompositions until the controller, server or user
            // changes.
            val onClick: () -> Unit = remember(controller, server, user) {
                {
                    controller.setLogin(server, user)
                }
            }
            PillButton(
                text = "Make default",
                icon = null,
                onClick = onClick,
                modifier = Modifier,
                style = PillStyle.PRIMARY,
            )
        }
    }
}
