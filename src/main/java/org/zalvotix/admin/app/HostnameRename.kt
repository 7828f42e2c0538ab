package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * Renames the server's host from [currentHost] to [fqdn] and returns the
 * resulting message.
 */
suspend fun hostnameRenameStep(hub: AdoptHub, server: Server, currentHost: String, fqdn: String): String? =
    hub.renameHost(server, currentHost, fqdn)
