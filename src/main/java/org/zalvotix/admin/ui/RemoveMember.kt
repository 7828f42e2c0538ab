package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server

/** Remove a member from the server; the result becomes the section's error. */
internal suspend fun removeMember(
    hub: PeopleHub, server: Server, person: People.Person, error: MutableState<String?>,
) {
    // A null result becomes an empty string rather than null, so the error is never null
    // afterwards.
    error.value = hub.remove(server, person.username).orEmpty()
}
