/*
 * Submits the block form by validating the address, asking the hub's guard for a warning unless
 * one is already shown, then calling block and either closing the form or showing the result as an
 * error.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.health.BlockDuration
import org.zalvotix.admin.model.Server

private suspend fun blockFormSubmit(
    hub: BlocksHub,
    server: Server,
    address: MutableState<String>,
    error: MutableState<String>,
    warn: MutableState<String?>,
    working: MutableState<Boolean>,
    dur: MutableState<BlockDuration>,
    reason: MutableState<String>,
    all: MutableState<Boolean>,
) {
    error.value = hub.validate(address.value).orEmpty()
    if (error.value.isNotBlank()) return
    // A shown warning means the user has already confirmed; otherwise ask the guard first.
    if (warn.value == null) {
        val w = hub.guard(server, address.value)
        if (w != null) {
            warn.value = w
            return
        }
    }
    working.value = true
    // The last argument tells block whether a guard warning was shown and so confirmed.
    val r = hub.block(server, address.value, dur.value, reason.value, all.value, warn.value != null)
    working.value = false
    // A result starting with "Blocked" counts as success; any other text becomes the error.
    if (r.startsWith("Blocked")) hub.closeForm() else error.value = r
}
