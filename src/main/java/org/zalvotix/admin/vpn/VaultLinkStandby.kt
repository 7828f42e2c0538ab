/*
 * Describes one serializable record with address, port and certificate hash; every field but id
 * has a default, so decoding tolerates omitted keys.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class VaultLinkStandby(
  val id: String,
  val name: String = "",
  val kind: String = "backup",
  val order: Int = 0,
  val address: String = "",
  val port: Int = 0,
  val certSha256: String = "",
  val state: String = "ok",
  val app: String = "librevault",
  val fetchedAt: String = "",
)
