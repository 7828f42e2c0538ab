package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** HTTP methods the machines intake accepts. */
internal val MACHINES_METHODS = setOf("GET", "POST", "PUT", "DELETE")

/** Relative path for the machines intake: each segment 1–40 chars of [A-Za-z0-9_-],
    at most three segments. */
internal val MACHINES_PATH = Regex("^(/[A-Za-z0-9_-]{1,40}){0,3}$")

/** The largest body the machines intake relays, 40 MB. */
internal const val MACHINES_MAX_BODY = 40 * 1024 * 1024

/**
 * Whether a user object names a pending account: either `pending` is the boolean `true`
 * or `status` is the string `"pending"`.
 */
internal fun unlockPendingIn(u: JsonObject): Boolean =
    (u["pending"] as? JsonPrimitive)?.booleanOrNull == true ||
        (u["status"] as? JsonPrimitive)?.contentOrNull == "pending"
