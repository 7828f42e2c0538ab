/*
 * Deletes a bulk row's sub-account through the hub, copying any non-null result into the row's
 * note.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.StorageBoxHub

private suspend fun deleteBulkSubaccount(hub: StorageBoxHub, r: StorageBoxHub.BulkRow) {
    hub.deleteSubaccount(r.server)?.let { r.note = it }
}
