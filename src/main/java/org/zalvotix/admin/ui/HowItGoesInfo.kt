package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.model.Server

/** Button explaining what the restore onto a new server does. */
@Composable
internal fun HowItGoesInfo(server: Server) = InfoButton(
    title = "How it goes",
    text = "The new server is made and encrypted, then it opens the backups and brings back the " +
        "settings, every app and its files. Your phone and computer switch by themselves and " +
        "every app is checked. ${server.name} stays in the app as Old ${server.name}, so you can " +
        "look at it or remove it when you are sure everything works. The new server keeps backing " +
        "up to the same place.",
)
