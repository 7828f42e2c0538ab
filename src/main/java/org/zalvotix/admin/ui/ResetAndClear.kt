/*
 * Resets a user's password and clears the local entry state, but only if the reset succeeds.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.UsersHub
import org.zalvotix.admin.model.Server

internal suspend fun resetAndClear(
    hub: UsersHub,
    server: Server,
    name: String,
    ownPw: MutableState<Boolean>,
    typed: MutableState<String>,
): String? {
    // Sends the typed password only when ownPw is set; otherwise null is sent.
    val err = hub.resetPassword(server, name, if (ownPw.value) typed.value else null)
    if (err == null) {
        // Clear the typed password once the reset succeeded.
        typed.value = ""
        ownPw.value = false
    }
    // Returns null on success; on failure both states are left unchanged.
    return err
}
