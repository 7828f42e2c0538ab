package org.zalvotix.admin.app

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * The active probe: try every address at once and report what answered. Stops waiting once
 * one address is up; returns that address (or nothing) and every address that answered.
 */
internal suspend fun PairHub.look(
  addresses: List<String>,
  pins: Map<String, String>,
): PairHub.Look {
  if (addresses.isEmpty()) return PairHub.Look(emptyList(), emptySet())
  // Unlimited capacity lets every probe post its result even after the loop stops reading.
  val done = Channel<Triple<String, WayState, Boolean>>(Channel.UNLIMITED)
  for (a in addresses) c.scope.launch(c.p.io) { probeAndSend(a, pins, done) }
  val reachable = LinkedHashSet<String>()
  var winner: String? = null
  repeat(addresses.size) {
    // Once a winner is found, the remaining turns receive nothing, so slower results are left
    // unread.
    if (winner != null) return@repeat
    val (a, st, alive) = done.receive()
    if (alive) reachable += a
    if (st == WayState.UP) winner = a
  }
  return PairHub.Look(listOfNotNull(winner), reachable)
}
