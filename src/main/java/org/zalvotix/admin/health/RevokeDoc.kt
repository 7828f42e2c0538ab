/*
 * Turns the text output of a device revoke into a RevokeDoc, or null when it is not a
 * revoke-device result. parse reads the top-level flags and two nested objects, ssh_key and
 * vpn_peer, and fills each field through the helpers s and b. Missing or mistyped values become
 * null, false or "none" rather than failing.
 */
package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** What the server did on a device revoke, read from its JSON result. */
class RevokeDoc(
  val dryRun: Boolean,
  val ok: Boolean,
  val keyFound: Boolean,
  val keyComment: String?,
  /** remove / none / refused */
  val keyAction: String,
  val keyRemoved: Boolean,
  val keyRefused: String?,
  val keysAfter: Int?,
  val vpnRequested: Boolean,
  val vpnFound: Boolean,
  val vpnName: String?,
  val vpnAction: String,
  val vpnRemoved: Boolean,
  val vpnError: String?,
) {
  companion object {
    fun parse(out: String): RevokeDoc? {
      // Output that LpCli.json cannot read gives null, not a partial doc.
      val o = LpCli.json(out) ?: return null
      // Only a result stamped with the revoke-device schema counts.
      if (!LpCli.schemaOf(o).startsWith("zalvotix.revoke-device/"))
        return null
      // A missing or non-object ssh_key leaves k null, so every key field takes its default, for
      // example keyFound false and keyAction "none".
      val k = o["ssh_key"] as? JsonObject
      val v = o["vpn_peer"] as? JsonObject
      return RevokeDoc(
        dryRun = b(o["dry_run"]),
        ok = b(o["ok"]),
        keyFound = b(k?.get("found")),
        keyComment = s(k?.get("comment")),
        keyAction = s(k?.get("action")) ?: "none",
        keyRemoved = b(k?.get("removed")),
        keyRefused = s(k?.get("refused")),
        keysAfter = (k?.get("keys_after") as? JsonPrimitive)?.intOrNull,
        vpnRequested = b(v?.get("requested")),
        vpnFound = b(v?.get("found")),
        vpnName = s(v?.get("name")),
        vpnAction = s(v?.get("action")) ?: "none",
        vpnRemoved = b(v?.get("removed")),
        vpnError = s(v?.get("error")),
      )
    }

    /**
     * Only JSON strings count: a number such as 3 gives null, not "3".
     */
    private fun s(e: JsonElement?): String? =
      (e as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * A missing, null or non-boolean value reads as false.
     */
    private fun b(e: JsonElement?): Boolean =
      (e as? JsonPrimitive)?.booleanOrNull ?: false
  }
}
