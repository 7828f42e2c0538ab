package org.zalvotix.admin.app

import kotlinx.coroutines.channels.Channel

/** Probe one address and report what we found, success or not. */
internal suspend fun PairHub.probeAndSend(
  address: String,
  pins: Map<String, String>,
  done: Channel<Triple<String, WayState, Boolean>>,
) {
  val (st, alive) = probeOne(address, pins, emptyList())
  // trySend never suspends; on an unlimited channel it fails only once closed.
  done.trySend(Triple(address, st, alive))
}
