package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppPerson

/** Reset the member's private vault through the pairing hub; the result becomes the section's error. */
internal suspend fun resetPersonVault(
    controller: Controller, server: Server, ap: AppPerson, error: MutableState<String?>,
) {
    // The vault is addressed by both the member's id and username; a null result is stored as an
    // empty string.
    error.value = controller.pair.resetVault(server, ap.id, ap.username).orEmpty()
}
