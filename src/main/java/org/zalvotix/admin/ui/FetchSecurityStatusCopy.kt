package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.SecurityHub
import org.zalvotix.admin.model.Server

/** Calls [SecurityHub.accept] for [s] and stores its message (empty if none) in [error]. */
internal suspend fun fetchSecurityStatusCopy(hub: SecurityHub, s: Server, error: MutableState<String>) {
    // Assigned on every call, so an earlier message never survives a null result.
    error.value = hub.accept(s).orEmpty()
}
