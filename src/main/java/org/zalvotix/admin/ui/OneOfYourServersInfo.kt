package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.model.Server

/** Button explaining which of the user's servers can be picked as the restore target. */
@Composable
internal fun OneOfYourServersInfo(server: Server) = InfoButton(
    title = "One of your servers",
    text = "Only servers this device can log in to as an administrator and that already run " +
        "ZalvoTix are listed. It has to be empty of apps: the restore puts everything from " +
        "${server.name} on it. A server rented from any company, one the app has no link to " +
        "included, can be added with Add a server you rent: the app puts ZalvoTix on it and " +
        "brings you back here.",
)
