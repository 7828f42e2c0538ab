package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * What the person typed on the destination screen, with two separate secrets: one for logging in
 * to the storage and one for the backups.
 */
class RestoreForm {
    var host by mutableStateOf("")
    /**
     * The port is kept as text and starts at 22, the usual SSH and SFTP port.
     */
    var port by mutableStateOf("22")
    var user by mutableStateOf("")
    var path by mutableStateOf("/")
    var loginPassword by mutableStateOf("")
    var backupPassword by mutableStateOf("")

    /** Reset every field, secrets included, to its starting value. */
    fun clear() {
        // These must match the starting values above; keep both in step when adding a field.
        host = ""; port = "22"; user = ""; path = "/"
        loginPassword = ""; backupPassword = ""
    }
}
