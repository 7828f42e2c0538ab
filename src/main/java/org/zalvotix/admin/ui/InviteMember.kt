package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server

/** Invite the person to the server under their username, keeping their admin flag; the result becomes the section's error. */
internal suspend fun inviteMember(
    hub: PeopleHub, server: Server, person: People.Person, error: MutableState<String?>,
) {
    // A null result is stored as an empty string, so the error is never null after an invite.
    error.value = hub.invite(server, person.username, person.username, admin = person.admin).orEmpty()
}
