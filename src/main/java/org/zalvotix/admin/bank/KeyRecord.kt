package org.zalvotix.admin.bank

import kotlinx.serialization.Serializable

/**
 * Only fp and type are required when decoding; every other field falls back to its default when
 * absent.
 */
@Serializable
data class KeyRecord(
  val fp: String,
  val type: String,
  val bits: Int? = null,
  val comment: String = "",
  val publicLine: String = "",
  val places: List<String> = emptyList(),
  val cls: String? = null,
  val purpose: String = "",
  val passphrase: Boolean? = null,
  val firstSeen: Long = 0,
  val name: String = "",
  val note: String = "",
  val mine: Boolean = false,
  val deviceId: String = "",
  val device: String = "",
  val helper: Boolean = false,
  val expiresAt: Long = 0,
  val addedAt: Long = 0,
  /** Who made the key, when an app made it for itself ("Made by …"). */
  val madeBy: String = "",
  /** The key is an app's own way in, not a person's. */
  val byApp: Boolean = false,
)
