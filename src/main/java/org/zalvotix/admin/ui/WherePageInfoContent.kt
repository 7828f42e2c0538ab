package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.model.Server

/**
 * Info button on the Where page of a restore, explaining where the backups are looked for.
 */
@Composable
fun WherePageInfoContent(server: Server) {
    // The server name is put in twice, so the text always shows the name of the server passed in;
    // everything else is fixed wording.
    InfoButton(
        title = "Where the backups are",
        text =
            "LibreVault kept a copy of ${server.name}'s backup places and their passwords. The " +
                "place the backups were sent to is ticked for you: change it if the backups are " +
                "somewhere else. If it is a Hetzner Storage Box, the app uses the login from the " +
                "copy; if that login is not in the copy it finds the box's sub-account for " +
                "${server.name} and gives it a new password made on this device.",
    )
}
