package org.zalvotix.admin.app

import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.server.Encrypt

/**
 * Scans the SSH host keys at the move's encrypt-summary IP, else the
 * unlock host, else the target's IP (20 s timeout).
 */
suspend fun RentedPrep.encryptCheckKeys(m: ServerMove, t: RentedPrep.Target, port: Int): String {
  val summary = Encrypt.parseSummary(m.encSummary)
  // A missing summary, or one without an IP, falls through to the unlock host.
  val dest = summary?.ip ?: t.b.unlock?.host ?: t.ip
  return c.ssh.scanHostKeys(dest, port, 20000)
}
