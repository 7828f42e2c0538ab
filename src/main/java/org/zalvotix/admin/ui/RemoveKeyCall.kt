package org.zalvotix.admin.ui

import org.zalvotix.admin.app.UsersHub
import org.zalvotix.admin.bank.PubKey
import org.zalvotix.admin.model.Server

// Removes the given public key from the user on the server.
suspend fun removeUserKey(
    hub: UsersHub,
    server: Server,
    name: String,
    key: PubKey,
): String? = hub.removeKey(server, name, key.fp)
