/*
 * Asks the hub to remove one of the user's own manual blocks, then records any error and updates
 * the selection held in shared state.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.model.Server

private class BlocksSheetUnblockMine(
    private val hub: BlocksHub,
    private val s: Server,
    private val b: ManualBlock,
    private val error: androidx.compose.runtime.MutableState<String>,
    private val pickMine: androidx.compose.runtime.MutableState<ManualBlock?>
) {
suspend operator fun invoke() {
                            val e = hub.unblockMine(s, b)
                            // A null result clears the message to an empty string.
                            error.value = e ?: ""
                            // The pick is reset only when no error came back, so a failure leaves
                            // the block selected.
                            if (e == null) pickMine.value = null
                        }
}
