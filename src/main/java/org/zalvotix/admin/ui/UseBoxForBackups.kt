/*
 * Points the server's backups at the given box by its id through the hub, returning the hub's
 * nullable result.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.StorageBoxHub
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.storagebox.StorageBox

private suspend fun useBoxForBackups(hub: StorageBoxHub, server: Server, box: StorageBox): String? =
    hub.useForBackups(server, box.id)
