package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.SecurityHub
import org.zalvotix.admin.health.KeyChange
import org.zalvotix.admin.model.Server

/**
 * Removes the key with [k]'s fingerprint through the bank hub, stores the result message (empty if
 * none) in [error], then polls [hub] for [s].
 */
suspend fun removeKeyAndPoll(c: Controller, s: Server, k: KeyChange, hub: SecurityHub, error: MutableState<String>) {
    // A null result becomes empty here, replacing any earlier message.
    error.value = c.bank.removeKey(s, k.fingerprint).orEmpty()
    // Starts only after removeKey returns, so polling follows the removal request.
    hub.poll(s, true)
}
