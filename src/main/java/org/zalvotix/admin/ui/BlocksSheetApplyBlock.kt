/*
 * Applies a manual block through the hub and stores the result as error text in shared Compose
 * state.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.model.Server

private class BlocksSheetApplyBlock(
    private val hub: BlocksHub,
    private val s: Server,
    private val b: ManualBlock,
    private val error: androidx.compose.runtime.MutableState<String>
) {
suspend operator fun invoke() {
                            val e = hub.applyNow(s, b)
                            // A null result means no error and becomes an empty string, so the
                            // state never holds null.
                            error.value = e ?: ""
                        }
}
