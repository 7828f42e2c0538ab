package org.zalvotix.admin.oneapp

/** The details an SSH client needs to reach the appliance
 *  + the state of its disk unlock. */
class RedeemedSsh(
  val port: Int?,
  val user: String?,
  /** sshd's public host keys: the lines for its known_hosts. */
  val hostKeys: List<String> = emptyList(),
  /** What was missing, if anything - as the appliance itself said it. */
  val failed: String? = null,
  /** null = the appliance doesn't report disk state */
  val diskUnlock: Boolean? = null,
  /** Whether the disk's key is in the unlock (whatever the state) */
  val keyInUnlock: Boolean? = null,
  /** Whether the unlock is still pending. */
  val unlockPending: Boolean = false,
  /** The appliance's disk state as it itself says it. */
  val status: String? = null,
  /** What keeps the unlock from going ahead right now */
  val why: String? = null,
)
