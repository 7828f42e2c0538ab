/*
 * Removes the server from its box through the hub and returns its nullable result unchanged.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.StorageBoxHub
import org.zalvotix.admin.model.Server

private suspend fun removeServerFromBox(hub: StorageBoxHub, server: Server): String? = hub.removeFromServer(server)
