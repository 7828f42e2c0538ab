package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.BackupServerHub
import org.zalvotix.admin.health.BsPerson
import org.zalvotix.admin.model.Server

suspend fun bsPeopleCardInvite(hub: BackupServerHub, server: Server, person: BsPerson, listed: List<BsPerson>, inviting: MutableState<String?>) {
    // The link is made for the person only when people are listed.
    hub.makeDeviceLink(server, person.takeIf { listed.isNotEmpty() })
    // Cleared once makeDeviceLink returns, whatever it produced. If the call throws, inviting
    // keeps its value.
    setInviting(inviting, null)
}

private fun setInviting(inviting: MutableState<String?>, value: String?) {
    inviting.value = value
}
