/*
 * Asks the hub to lift a block on the given server by its address, then updates shared error and
 * selection state from the result.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.health.Block
import org.zalvotix.admin.model.Server

private class BlocksSheetUnblock(
    private val hub: BlocksHub,
    private val s: Server,
    private val b: Block,
    private val allow: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String>,
    private val pick: androidx.compose.runtime.MutableState<Block?>
) {
suspend operator fun invoke() {
                            // The allow flag is read at the moment of invocation, so it uses
                            // whatever value the state holds when the call runs.
                            val e = hub.unblock(s, b.address, allow.value)
                            error.value = e ?: ""
                            // The selection is cleared only on success, so a failed unblock keeps
                            // the chosen block next to its message.
                            if (e == null) pick.value = null
                        }
}
