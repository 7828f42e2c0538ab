package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.WgKeys

/**
 * Example: the name it's becomes the argument 'it'\''s', which the shell reads back as it's.
 */
private suspend fun DevicesHub.newKeyHelper(server: Server, name: String, keys: WgKeys): Pair<JsonObject?, String?> {
    // Keep a quote in the device name from ending the single-quoted shell argument.
    val quotedName = name.replace("'", "'\\''")
    return helperCall(server, "device set '$quotedName' --pubkey '${keys.publicKey}' --json")
}
