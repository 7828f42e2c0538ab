/*
 * Starts the hub's bulk run and suspends until runBulk returns.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.StorageBoxHub

private suspend fun runBulkJob(hub: StorageBoxHub) {
    hub.runBulk()
}
