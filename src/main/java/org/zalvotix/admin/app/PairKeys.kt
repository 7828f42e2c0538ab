package org.zalvotix.admin.app

import org.zalvotix.admin.vpn.WgKeys

/**
 * Prepares the keys sent when pairing: the pending WireGuard keys (only while a network is
 * available) and this device's public key.
 */
internal suspend fun PairHub.pairKeys(): Pair<WgKeys?, String?> {
  // Without an available network, pendingWg is never called and no WireGuard keys are sent.
  val wg = if (c.networks.available) pendingWg() else null
  // If the phone can't make a device key, swallow the error and send none.
  val key = runCatching { c.enroll.devicePublic(true) }.getOrNull()
  return wg to key
}
