package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/** Link out to the backup server manager's People page, and what "People" means for this server. */
private class BsPeopleCardInfo(private val controller: Controller, private val server: Server) { @Composable fun invoke() {
    // With no link for this server, the arrow row is left out and only the info button shows.
    WebLinks.backupServer(controller, server, "/people")?.let { WebLinkArrow("Open people in LibreBackup", it) }
    // The server name is put into the text on each composition, so the text follows the server
    // shown.
    InfoButton("People", "The owner and the admins of ${server.name}. Tap a person to see their devices. Every admin has full access, like the owner: they can see the backups, restore them and manage ${server.name}. Only the owner adds or removes admins. Invite a device makes a one-time link for that person; Remove signs an admin and their devices out of ${server.name} at once.")
}}
