package org.zalvotix.admin.vpn

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * (De)serializes vault requests and replies with [EngineWire]'s JSON settings.
 */
object VaultWire {
    /** Encodes a request as JSON. */
    fun request(r: VaultRequest): String = EngineWire.json.encodeToString(r)

    /** Decodes a request, or null if [s] is null or can't be parsed. */
    fun parseRequest(s: String?): VaultRequest? = s?.let {
        // Any decode failure becomes null, so callers treat a malformed request like a missing
        // one.
        runCatching { EngineWire.json.decodeFromString<VaultRequest>(it) }.getOrNull()
    }

    /** Encodes a reply as JSON. */
    fun reply(r: VaultReply): String = EngineWire.json.encodeToString(r)

    /** Decodes a reply, or null if [s] is null or can't be parsed. */
    fun parseReply(s: String?): VaultReply? = s?.let {
        // Any decode failure becomes null, so a malformed reply looks like no reply.
        runCatching { EngineWire.json.decodeFromString<VaultReply>(it) }.getOrNull()
    }
}
