package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.zalvotix.admin.vpn.VpnDevice

/**
 * One run of "add a server". The live screen draws only this.
 */
class AddFlow(val name: String, val platform: String) {
    /**
     * This is a snapshot state list, so the live screen redraws as rows are added or changed.
     */
    val rows = mutableStateListOf<FlowRow>()
    var mullvad by mutableStateOf("")
    var done by mutableStateOf(false)
    /**
     * Empty means nothing has stopped the run.
     */
    var failed by mutableStateOf("") // The line that stopped it, if anything did.

    /** The VPN device held for this server, if any. */
    var device by mutableStateOf<VpnDevice?>(null)
    /** Non-fatal notes gathered along the way. */
    var warnings by mutableStateOf<List<String>>(emptyList())
}
