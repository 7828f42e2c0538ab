package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.zalvotix.admin.bank.KeyRecord

/** SSH-key cleanup choices for one server's keys. */
class Cleanup(val serverId: String, val keys: List<KeyRecord>) {
    /**
     * Compose snapshot map, so changing a key's choice repaints readers; starts empty.
     */
    val chosen: SnapshotStateMap<String, Boolean> = mutableStateMapOf()   // keyId -> chosen
}
