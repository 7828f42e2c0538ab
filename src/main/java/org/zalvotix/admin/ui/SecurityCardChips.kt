/*
 * Builds the row of small status chips on a server's security card from the key problem text, the
 * polled ServerStatus, the Controller's key bank and busy state, login findings and LpState. Chips
 * come in a fixed order, from key problems through updates, Docker and CrowdSec to the key in use,
 * and most show only when their value says something.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.Finding
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.LpState
import org.zalvotix.admin.status.ServerStatus

private class SecurityCardChips(val problem: String?, val st: ServerStatus?, val c: Controller, val s: Server, val logins: List<Finding>, val lp: LpState?) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    problem?.let { MetaChip(it, LpIcons.key, Lp.red) }
    // A spinner shows only after status has arrived, before findings exist and with no problem
    // shown; a recorded look failure replaces it with a muted chip.
    if (st != null && c.bank.findings(s) == null && problem == null) {
      if (c.bank.lookFailed[s.id] == true) MetaChip("Couldn't check keys", LpIcons.key, Lp.muted)
      else LoadingChip("Checking keys…")
    }
    // Any finding id other than "password-auth" is labeled as root password login.
    logins.forEach { MetaChip(if (it.id == "password-auth") "Password login on" else "Root password login", LpIcons.lock, Lp.amber) }
    // A restart in progress hides "Restart needed", so the two never show together.
    if (c.busyVerb(s) == "Restarting" ) LoadingChip("Restarting…")
    else if (st?.restartNeeded == true) MetaChip("Restart needed", LpIcons.power, Lp.amber)
    // Null or zero shows nothing; 1 gives "1 update", 3 gives "3 updates".
    st?.updates?.takeIf { it > 0 }?.let { count -> MetaChip(if (count == 1) "1 update" else "$count updates", LpIcons.update, Lp.cyan) }
    val failing = lp?.osUpdateResult?.takeIf { osUpdateFailing(it) }
    if (failing != null) MetaChip("Automatic updates failing", LpIcons.warn, Lp.amber)
    if (lp?.engineUpdateWaiting == true) MetaChip("Docker update waiting", LpIcons.download, Lp.muted)
    if (lp?.crowdsecInstalled == true) {
      if (lp?.crowdsecRunning == true) {
        val blocked = lp.crowdsecDecisions?.takeIf { it > 0 }
        MetaChip("CrowdSec on" + (if (blocked != null) " · $blocked blocked" else ""), LpIcons.shield, Lp.green)
      } else MetaChip("CrowdSec stopped", LpIcons.shield, Lp.amber)
    }
    // With a problem chip already showing the key icon, this chip is left out.
    if (problem == null) 
      MetaChip(if (s.readOnlyKey) "Read-only key" else "Your SSH login", LpIcons.key, if (s.readOnlyKey) Lp.green else Lp.muted)
  }
}
