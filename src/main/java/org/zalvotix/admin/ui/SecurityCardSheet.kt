/*
 * Fills the opened security sheet inside the caller's ColumnScope. When a ServerStatus is present
 * it shows rows for updates and restart, then LpState rows for automatic updates, the Docker
 * engine and CrowdSec, each only when its value is known. The key strip at the end does not depend
 * on status: it shows for a read-only key or an SSH mode of OK or ERROR. Tapping the waiting
 * Docker row sets engineDialog to true, and the caller reacts to that state.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.LpState
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.SshMode

private class SecurityCardSheet(val st: ServerStatus?, val lp: LpState?, val s: Server, val mode: SshMode, val c: Controller, val busy: Boolean, val engineDialog: MutableState<Boolean>) {
  @Composable
  operator fun invoke( scope: ColumnScope) = scope.run {
    if (st != null) {
      val u = st.updates
      FactRow(
        LpIcons.update,
        if ((u ?: 0) > 0) Lp.cyan else Lp.green,
        when {
          // Null is checked first in both whens, so an unknown count never reads as "Up to date".
          u == null -> "Updates"

          u == 0 -> "Up to date"
          u == 1 -> "1 update waiting"
          else -> "$u updates waiting"
        },
        when {

          u == null -> "Not known yet"
          u != 0 -> "Install them with Update now"
          else -> "Nothing is waiting to be installed"
        },
      )
      FactRow(
        LpIcons.power,
        if (st.restartNeeded) Lp.amber else Lp.green,
        if (st.restartNeeded) "Restart needed" else "No restart needed",
        if (st.restartNeeded) "An update is waiting for a restart" else "Everything running is up to date",
      )
      // Only the exact text "ok" counts as success; any other result is amber and shown verbatim,
      // e.g. "The last run said: ok".
      lp?.osUpdateResult?.let { result ->
        FactRow(
          LpIcons.warn,
          if (result == "ok") Lp.green else Lp.amber,
          if (result == "ok") "Automatic updates work" else "Automatic updates failing",
          "The last run said: $result",
        )
      }
      // Only a waiting engine update can be tapped; it opens the update dialog.
      lp?.engineUpdateWaiting?.let { waiting ->
        FactRow(
          LpIcons.download,
          if (waiting) Lp.amber else Lp.green,
          if (waiting) "Docker update waiting" else "Docker is up to date",
          if (waiting) "Tap to update it" else "The container engine",
          if (waiting) ({ engineDialog.value = true }) else null,
        )
      }
      if (lp?.crowdsecInstalled == true) {
        val running = lp?.crowdsecRunning == true
        // Null counts drop out of the subtitle, e.g. 4 decisions and null alerts give "4 blocked".
        // When both are null the empty join becomes "Watching for attacks".
        FactRow(
          LpIcons.shield,
          if (running) Lp.green else Lp.amber,
          if (running) "CrowdSec is running" else "CrowdSec is stopped",
          if (running) listOfNotNull(
            lp.crowdsecDecisions?.let { "$it blocked" },
            lp.crowdsecAlerts24h?.let { "$it alerts in 24 hours" },
          ).joinToString(" · ").ifBlank { "Watching for attacks" }
          else "It is not protecting this server right now",
        )
      }
    }
    if (s.readOnlyKey || mode == SshMode.OK || mode == SshMode.ERROR) KeyStrip(c, s, busy)
  }
}
