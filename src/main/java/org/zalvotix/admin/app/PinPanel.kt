package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.platform.SshAt

/**
 * State of the remember-this-key panel: whether it is busy, its message, and
 * the key lines plus their fingerprints.
 */
class PinPanel(val serverId: String, val at: SshAt = SshAt.UNLOCK) {
    /**
     * Starts true, so the panel counts as busy until something sets it false.
     */
    var busy by mutableStateOf(true)
    var message by mutableStateOf("")
    var keyLines by mutableStateOf("")
    var fingerprints by mutableStateOf(listOf<String>())
}
