package org.zalvotix.admin.oneapp

/** Everything the redeem hands back.
 * [needsPassword]: whether this device is asked for a password. */
class Redeemed(
  val serverId: String,
  val serverName: String,
  val serverVersion: String?,
  val person: String,
  val personName: String?,
  val role: String,
  val deviceId: String,
  val deviceLabel: String,
  val key: String,
  val needsPassword: Boolean = false,
  /** Former identities of this person that are still accepted besides
   * the current one. */
  val formerIds: List<String> = emptyList(),
)
