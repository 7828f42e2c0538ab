package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.SecurityHub
import org.zalvotix.admin.model.Server

/** Calls [SecurityHub.accept] for [s] and stores its message (empty if none) in [error]. */
suspend fun fetchSecurityStatus(hub: SecurityHub, s: Server, error: MutableState<String>) {
    // Overwritten on every call, so a null result clears an earlier message.
    error.value = hub.accept(s).orEmpty()
}
