/*
 * Turns a parsed RevokeDoc into the sheet's wording and its outcome. lines gives one RevokeLine
 * for the SSH key and, only when the VPN peer was requested, one more. state picks a RevokeState
 * from the dry-run flag, the actions and what was found, and the first matching case wins.
 */
package org.zalvotix.admin.health

/** The revoke sheet's state and wording. */
object RevokeView {
  /**
   * One line per fact about [device]: one for the SSH key, and one for
   * the VPN device when it was requested.
   */
  fun lines(d: RevokeDoc, device: String): List<RevokeLine> {
    val out = mutableListOf<RevokeLine>()
    when {
      // keyRemoved picks past or future wording; with keysAfter 2 a removal reads "SSH key
      // removed. 2 left."
      d.keyAction == "remove" -> out += RevokeLine(
        "key",
        if (d.keyRemoved) "SSH key removed" + (d.keysAfter?.let { ". $it left." } ?: "")
        else "SSH key will be removed" + (d.keysAfter?.let { ". $it will be left." } ?: ""),
      )
      d.keyAction == "refused" -> out += RevokeLine(
        "key",
        if (d.keyRefused == "last_key")
          "SSH key stays: it is the last one that can log in"
        else "SSH key stays: the server refused",
        bad = true,
      )
      else -> out += RevokeLine("key", "No SSH key of $device is on this server")
    }
    if (d.vpnRequested) {
      out += when {
        // An error wins over found and removed, so a peer that was found but then failed shows as
        // bad.
        d.vpnError != null ->
          RevokeLine("vpn", "VPN device not removed: ${d.vpnError}", bad = true)
        d.vpnFound && d.vpnRemoved ->
          RevokeLine("vpn", "VPN device ${d.vpnName ?: device} removed")
        d.vpnFound ->
          RevokeLine("vpn", "VPN device ${d.vpnName ?: device} will be removed")
        else -> RevokeLine("vpn", "No VPN device of $device is on this server")
      }
    }
    return out
  }

  /** Which outcome this revoke document describes. */
  fun state(d: RevokeDoc): RevokeState {
    val anything = d.keyFound || d.vpnFound
    return when {
      d.dryRun && d.keyAction == "refused" && !d.vpnFound ->
        RevokeState.REFUSED
      // With the key refused but a VPN peer found and vpnAction "remove", this case gives
      // WILL_REMOVE, not REFUSED.
      d.dryRun && (d.keyAction == "remove" || d.vpnAction == "remove") ->
        RevokeState.WILL_REMOVE
      d.dryRun && d.keyAction == "refused" -> RevokeState.REFUSED
      d.dryRun && !anything -> RevokeState.NOTHING
      // A real run that is ok but found nothing falls through to NOTHING.
      !d.dryRun && d.ok && anything -> RevokeState.DONE
      !d.dryRun && !d.ok -> RevokeState.FAILED
      else -> RevokeState.NOTHING
    }
  }
}
