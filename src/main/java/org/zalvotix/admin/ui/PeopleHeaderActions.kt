/*
 * Builds the People header's actions: an optional web-panel arrow, an info button about devices
 * and invites, and a refresh button that reloads the server's data.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.model.Server

/** Panel link, info, and refresh for People's header. */
private class PeopleHeaderActions(
    private val controller: Controller,
    private val server: Server,
    private val scope: CoroutineScope,
    private val hub: PeopleHub,
) {
        @Composable
        fun Content() {
            // The arrow is drawn only when WebLinks.panel returns a link for the users page; on
            // null nothing appears.
            WebLinks.panel(controller, server, "/admin/users")?.let { WebLinkArrow("Open people in ZalvoTix", it) }
            InfoButton("People", "Tap a person to see their devices. Add device gives one more of their phones or computers a one-time invite: it signs in as them and joins ${server.name}'s private network. Invite a person makes a new sign-in for someone else.")
            // Each tap launches one coroutine in the given scope that calls the loads in order:
            // people, then devices, then invites.
            TouchIconButton({ scope.launch {
            hub.load(server); hub.loadDevices(server); hub.loadInvites(server) } }) { RefreshGlyph() }
    }
}

/** The refresh mark in People's header. */
@Composable
private fun RefreshGlyph() = androidx.compose.material3.Icon(LpIcons.refresh, contentDescription = "Refresh")
