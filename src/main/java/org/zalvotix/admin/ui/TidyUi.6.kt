package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.TidyCli
import org.zalvotix.admin.app.TidyView
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

@Composable
private fun TidyConfirm(c: Controller, s: Server, v: TidyView, close: () -> Unit) {
  val hub = c.tidy
  val k = hub.keepOf(s.id)
  val cp = hub.corePlans[s.id]
  val bp = hub.bsPlans[s.id]
  val both = v.bsServer != null
  // The `!!` cannot fail here because `both` already checked that `bsServer` is not null.
  val where = if (both) "this server and on ${v.bsServer!!.name}" else "this server"
  // Any keep value other than "newest" or "7d" shows the 30-day wording.
  val rule = when (k) {
    "newest" -> "Keeps only the newest backup on $where."
    "7d" -> "Keeps the last 7 days on $where."
    else -> "Keeps the last 30 days on $where."
  }
  val removed = hub.removes(s.id)
  // Equal kept counts on both servers show as one number, and different counts show as "3 and 5
  // copies". With no plan yet, the text falls back to one copy.
  val left = listOfNotNull(cp?.after, bp?.after).distinct()
  val kept = if (left.size > 1) "${left.joinToString(" and ")} copies"
  else TidyCli.copies(left.firstOrNull() ?: 1)
  // A kept-from time of 0 means there is none to show.
  val from = cp?.keptFrom?.takeIf { it > 0 }
  val word = if (both) "Tidy both" else "Tidy this server"
  // The sheet closes before `apply` runs, so the sheet is already gone when the tidy starts.
  ConfirmSheet(
    title = if (both) "Tidy both?" else "Tidy this server?",
    body = rule + " " + plural(removed, "older copy", "older copies") + " " +
        (if (removed == 1) "is" else "are") + " removed for good, " +
        TidyCli.words(hub.totalFrees(s.id)) + ".",
    confirm = word,
    cancel = "Cancel",
    onConfirm = { close(); hub.apply(s) },
    onDismiss = close,
    icon = LpIcons.sparkle,
  ) {
    EntryBox {
      Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        FactLine("You'll keep", kept, Lp.ink)
        FactLine("Servers", if (both) "both" else "this server", Lp.ink)
        FactLine("Choice", k, Lp.ink)
        if (from != null) FactLine("Kept from", from.toString(), Lp.ink)
      }
    }
    // The cut-off sentence needs a kept-from time, and "newest" has no cut-off, so otherwise the
    // general note shows.
    EntryBox {
      Text(
        if (k == "newest" || from == null) "Nothing outside the backups folder is touched."
        else "Copies from before $from are removed.",
        style = MaterialTheme.typography.bodyMedium, color = Lp.ink,
      )
    }
  }
}

@Composable
private fun FactLine(label: String, value: String, tone: Color) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    Text(label, style = MaterialTheme.typography.bodyMedium, color = Lp.ink, modifier = Modifier.weight(1f))
    Spacer(Modifier.width(8.dp))
    Text(value, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = tone, textAlign = TextAlign.End)
  }
}

@Composable
private fun MatchCard(c: Controller, s: Server, v: TidyView) {
  val hub = c.tidy
  // A missing or null entry counts as off.
  val on = hub.matchOn[s.id] == true
  LpCard {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text("Match tidy on the other server", style = MaterialTheme.typography.titleSmall, color = Lp.ink)
        Text(
          if (v.bsServer != null) "Applies this tidy to the other server too, in the same move."
          else "Add a second server and this tidies it in the same move.",
          style = MaterialTheme.typography.bodyMedium, color = Lp.mute,
        )
      }
      Spacer(Modifier.width(10.dp))
      // Turning the toggle off stores null rather than false. This works because the state is read
      // with `== true`, so null still counts as off.
      ToggleSwitch(on) { hub.setMatch(s.id, if (on) null else true) }
    }
    // The other server's plan shows only when matching is on and a second server exists.
    if (on && v.bsServer != null) {
      Row(
        modifier = Modifier.fillMaxWidth()
          .clip(Lp.shape)
          .background(KEY_BG)
          .border(1.dp, KEY_LINE, Lp.shape)
          .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        Caption("The other server's plan")
        Spacer(Modifier.weight(1f))
        val bp = hub.bsPlans[v.bsId]
        // The plan is null until it has been worked out.
        if (bp == null) {
          Caption("working that one out")
        } else {
          val before = plural(bp.before, "copy", "copies")
          if (bp.removes > 0) {
            Pill(null, "keep ${bp.after} ${if (bp.after == 1) "copy" else "copies"} of $before", "slate")
            Pill(LpIcons.broom, "${bp.removes}  ·  ${bp.freed}", "rust")
          } else {
            Pill(null, "$before · nothing to remove", "mute")
          }
        }
      }
    }
  }
}
