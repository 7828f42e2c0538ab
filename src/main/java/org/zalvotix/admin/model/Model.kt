package org.zalvotix.admin.model

import kotlin.random.Random
import kotlinx.serialization.json.Json

// ---------- App ----------

/** App version label. */
const val APP_VERSION = "0.41.61"

// ─────────────────────────────────────────────────────────────────────────────
//  Single shared Json instance.
//
//  coerceInputValues = true : type mismatches (null where non-null expected,
//                             unknown enum value, etc.) fall back to the field
//                             default instead of throwing an exception.
//  explicitNulls = false    : null properties are left out when encoding.
// ─────────────────────────────────────────────────────────────────────────────
val appJson = Json {
    // Keys with no matching property are skipped instead of throwing, so JSON carrying extra
    // fields still decodes.
    ignoreUnknownKeys = true
    coerceInputValues = true
    // Properties still at their default are written too, except null ones, which explicitNulls =
    // false leaves out.
    encodeDefaults = true
    prettyPrint = true
    explicitNulls = false
}

/** A 12-char random hex identifier. */
fun newId(): String {
    val chars = "0123456789abcdef"
    // Random.nextInt(16) yields 0..15, so every draw indexes the 16-char table. Twelve draws give
    // 16^12 = 2^48 (about 2.8×10^14) possible ids, and this function does not check for
    // duplicates.
    return (1..12).map { chars[Random.nextInt(16)] }.joinToString("")
}

/** "1 span" vs "3 spans" — naive English pluralizer for the UI counts. */
fun plural(n: Int, one: String, many: String = one + "s"): String =
    if (n == 1) "1 $one" else "$n $many"

/**
 * Routing target for SSH when [Server.route] is blank or equals the host — see [sshHost].
 */
var sshRouteResolver: ((Server) -> String?)? = null

/** Optional tap on each SSH routing decision. */
var sshCallLog: ((Server, String) -> Unit)? = null

/**
 * Host to connect to over SSH: an explicit route that differs from the host wins,
 * then a non-blank answer from [sshRouteResolver], then the route, then the host.
 */
val Server.sshHost: String
    get() = if (route.isNotBlank() && route != host) route
    else sshRouteResolver?.invoke(this)?.takeIf { it.isNotBlank() } ?: route.ifBlank { host }

/** [sshHost], reported to [sshCallLog] before it is returned. */
fun Server.sshHostForCall(): String =
    sshHost.also { sshCallLog?.invoke(this, it) }

/**
  * One-time switch to the calm background: unless already calm, any background other
  * than "still" becomes "none" and `calmBackground` is set.
  */
fun Settings.calmBackgroundOnce(): Settings =
  if (calmBackground) this
  else copy(
    background = if (background == "still") "still" else "none",
    calmBackground = true,
  )
