package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState

/**
 * A copy source of "public" never names a provider, so it falls through to whoever answers for the
 * domain, then to generic wording.
 */
private fun fromName(c: Controller, d: String, m: DnsMoveState?): String =
  m?.copyFrom?.takeUnless { it == "public" }?.let { c.providers.displayName(it) }
    ?: c.domains.row(d)?.answeredBy ?: "the company that keeps them"

/**
 * Uses the seller name when one is known, otherwise the raw registrar value.
 */
private fun registrarName(c: Controller, d: String): String =
  c.domains.row(d)?.registrar?.let { sellerName(it) ?: it } ?: "your registrar"

@Composable
private fun StepsCard(c: Controller, d: String, m: DnsMoveState?, to: String, step: Int) {
  val from = fromName(c, d, m)
  val reg = registrarName(c, d)
  LpCard {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The header mark is passed the current step for both arguments, so it always shows as the
      // current one.
      StepMark(step, step, big = true)
      Spacer(Modifier.width(12.dp))
      Column(Modifier.weight(1f)) {
        Text("Step $step of 4", style = MaterialTheme.typography.titleMedium, color = Lp.strong)
        Text(
          "Nothing changes until you confirm in step 3",
          style = MaterialTheme.typography.bodySmall, color = Lp.muted,
        )
      }
    }
    Spacer(Modifier.height(Dim.headerGap))
    // The order must match the step numbers: "Move" is third, the step the subtitle promises
    // nothing changes before.
    val rows = listOf(
      "Link $from" to "So every record can be read",
      "Check the records" to "The full list, before anything is copied",
      "Move" to "Copy to $to, then switch at $reg",
      "The internet catches up" to "A few hours · checked by itself",
    )
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
      rows.forEachIndexed { i, (t, s) ->
        // One entry per step, marked against the current step
        EntryBox(enabled = false) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            // Steps count from 1, so with step 2 the first row is earlier and the second is
            // current.
            StepMark(i + 1, step, false)
            Spacer(Modifier.width(12.dp))
            Column {
              Text(t, style = MaterialTheme.typography.titleSmall, color = Lp.strong)
              Text(s, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
            }
          }
        }
      }
    }
  }
}
