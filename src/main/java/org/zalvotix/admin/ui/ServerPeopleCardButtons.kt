package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server

/** The info button explaining invites, and the Invite button, enabled only with SSH and when the
 *  server's people are loaded or sign-in is available. */
private class ServerPeopleCardButtons(
    private val server: Server,
    private val invite: () -> Unit,
    private val ssh: Boolean,
    private val hub: PeopleHub,
    private val signIn: Boolean,
) {
    /**
     * Without SSH the button is always off; with SSH, an entry under server.id in hub.people or
     * signIn enables it. loading is fixed at false, so it never shows a spinner.
     */
    val content: @Composable () -> Unit = {
        InfoButton(
            title = "People",
            text = "Invite someone makes a one-time invite on ${server.name}. They scan the code or open the link in the ${Brand.name} app, pick a password, and their device joins with exactly what they were given. Open invites can be resent or cancelled until they are used.",
        )
        PillButton(
            text = "Invite",
            icon = LpIcons.mail,
            onClick = invite,
            modifier = Modifier,
            style = PillStyle.POSITIVE,
            enabled = ssh && (hub.people[server.id] != null || signIn),
            busy = false,
        )
    }
}
