/*
 * Builds a BackupState from an optional JSON object, keeping each field only if it passes its
 * check: remote is false unless it reads as true, lastCopyAt is capped at 64 chars, and
 * backupServerId must be 16 lowercase hex digits.
 */
package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

class BackupState(val remote: Boolean, val lastCopyAt: String?, val backupServerId: String?) {
  companion object {
    fun parse(o: JsonObject?): BackupState? {
      if (o == null) return null
      val remote = (o["remote"] as? JsonPrimitive)?.booleanOrNull == true
      val at = parseString(o, "lastCopyAt")?.takeIf { it.length <= 64 }
      val sid = parseString(o, "backupServerId")?.takeIf { it.matches(Regex("[0-9a-f]{16}")) }
      return BackupState(remote, at, sid)
    }
  }
}

/**
 * Gives null for a missing, non-primitive or JSON-null value, and for the literal text "null".
 */
private fun parseString(o: JsonObject, k: String): String? =
  (o[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it != "null" }
