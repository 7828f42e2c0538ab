package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** One section: id/title/kind + the raw JSON for typed access. */
class Section(val id: String, val title: String, val kind: String, val raw: JsonObject) {
    /** Unlock ports from `section.unlock.ports`. */
    val unlockPorts: List<Int>
        get() = (((raw["unlock"] as? JsonObject)?.get("ports") as? JsonArray) ?: emptyList())
            .mapNotNull { p -> (p as? JsonPrimitive)?.intOrNull }

    /** Unlock fingerprints from `section.unlock.fingerprints`. */
    val unlockFingerprints: List<String>
        get() = (((raw["unlock"] as? JsonObject)?.get("fingerprints") as? JsonArray) ?: emptyList())
            .mapNotNull { p -> (p as? JsonPrimitive)?.contentOrNull }

    /** SSH port from `section.ssh.port`. */
    val sshPort: Int?
        get() = ((raw["ssh"] as? JsonObject)?.get("port") as? JsonPrimitive)?.intOrNull
}
