/*
 * Pairs a needed record edit with its check result, deriving a status, group, full name and first
 * value.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.Zone

/** One needed record and what is actually at it. */
class WantedRow(
  val domain: String,
  val edit: Edit,
  val state: CheckState,
  val found: String,
  val owned: Boolean,
  val accepted: Boolean = false,
) {
  /**
   * Acceptance wins unless the state is OK: accepted with MISSING gives Accepted, but accepted
   * with OK gives Done.
   */
  val status: String get() = when {
    accepted && state != CheckState.OK -> "Accepted"
    state == CheckState.OK -> "Done"
    state == CheckState.MISSING -> "To do"
    state == CheckState.DIFFERENT -> if (owned) "Wrong" else "Found"
    else -> "Not checked"
  }
  val group get() = DnsWantedHub.groupKey(edit.type)
  val fqdn get() = Zone.fqdn(edit.name, domain)
  /**
   * Empty when the edit has no values.
   */
  val value get() = edit.values.firstOrNull() ?: ""
}
