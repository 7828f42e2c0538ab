/*
 * Deletes the server's sub-account through the hub and returns its nullable result unchanged.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.StorageBoxHub
import org.zalvotix.admin.model.Server

private suspend fun deleteCardSubaccount(hub: StorageBoxHub, server: Server): String? = hub.deleteSubaccount(server)
