/*
 * Draws the costs section of one server's screen. Cost lines come from the controller's costs hub
 * and are totalled by `Costs`, and each becomes one row. The section also shows a nudge to link
 * the hosting company, a reminders fold and a count of unlinked costs. Tapping a row stores it in
 * local `menu` state, which opens the `CostMenu` sheet. The sheet's edit button, or the Add
 * button, sets `hub.editing`, and that shows `CostDialog`. Save and remove in the sheet and the
 * dialog go back to the hub. `renewWords`, `costTitle` and `costPrice` turn a line into the text
 * shared by rows and the sheet.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.CompanyLinks
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.costs.CostEntry
import org.zalvotix.admin.costs.CostLine
import org.zalvotix.admin.costs.Costs
import org.zalvotix.admin.model.Server

/**
 * Maps a kind string to its glyph; "other" and any unknown kind get the notes glyph.
 */
private fun kindIcon(k: String) = when (k) {
  "server"  -> LpIcons.server
  "domain"  -> LpIcons.globe
  "storage" -> LpIcons.drive
  "vpn"     -> LpIcons.shield
  else      -> LpIcons.notes
}

/** "Renews by itself on…", "Ends…", "Ended…" — the date in words. */
fun renewWords(l: CostLine, yearNow: Int): String? {
  // Without a renewal date there are no words at all, even when autoRenew is known.
  val date = l.renews?.let { Costs.plainDate(it, yearNow) } ?: return null
  return when {
    // The ended check comes first, so a past date reads "Ended" whatever autoRenew says; a
    // daysLeft of 0 still counts as not ended.
    l.daysLeft != null && l.daysLeft < 0 -> "Ended $date"
    l.autoRenew == true  -> "Renews by itself on $date"
    l.autoRenew == false -> "Ends $date · doesn't renew by itself"
    else -> "Renews $date"
  }
}

/** The line's title: server rentals are called that, the rest by their name. */
fun costTitle(l: CostLine): String =
  if (l.kind == "server" && l.source != null) "Server rental" else l.label

/** The price in words, when there is one. */
fun costPrice(l: CostLine): String? = l.amount?.let {
  // Only a yearly price loses a trailing ".00" and gains "/yr", so "48.00" becomes "48/yr"; "once"
  // adds " once"; a monthly price keeps the text from `Costs.money`.
  val m = Costs.money(it, l.currency)
  (if (l.period == "year") m.removeSuffix(".00") + "/yr" else m) +
    if (l.period == "once") " once" else ""
}

/** One line: logo, name, price in words. Tap it for the fix-up sheet. */
@Composable
fun CostRow(c: Controller, l: CostLine, logo: String?, open: () -> Unit) {
  // A missing daysLeft becomes 999, so it is never soon; negative days (ended) are not soon
  // either.
  val soon = (l.daysLeft ?: 999) in 0..14
  // The current year is passed to `renewWords` so `Costs.plainDate` can format the date against
  // it.
  val yearNow = Costs.yearOf(c.p.now().toLong())
  EntryBox(
    modifier = Modifier
      .clip(RoundedCornerShape(14.dp))
      .clickable(onClickLabel = "Open ${costTitle(l)}", role = Role.Button, onClick = open),
  ) {
    RowLayout(
      hasLogo = logo != null,
      center = true,
      icon = {
        // A company's logo; the kind's glyph when it has none.
        if (logo != null) ProviderLogo(logo, 40.dp)
        else IconBadge(kindIcon(l.kind), if (soon) Lp.red else Lp.orange, 40.dp)
      },
      lines = {
        Column(Modifier.weight(1f)) {
          Text(costTitle(l), style = MaterialTheme.typography.titleMedium)
          // Source and price are joined with " · "; when both are missing the text is blank and no
          // note line is drawn.
          listOfNotNull(l.source?.let { "From $it" }, costPrice(l))
            .joinToString(" · ").ifBlank { null }
            ?.let { NoteLine(it, Lp.muted, null) }
          renewWords(l, yearNow)?.let {
            // Soon lines get an orange date line, matching the red glyph badge.
            NoteLine(it, if (soon) Lp.orange else Lp.muted, null)
          }
        }
      },
      chip = {
        val i = l.daysLeft
        if (i != null && i in 0..7) {
          // The day chip covers 0 to 7 days, narrower than the 14-day soon window: at 10 days the
          // row is tinted but still shows the chevron. 0 reads "today" and 5 reads "5d".
          MetaChip(if (i == 0) "today" else "${i}d", LpIcons.clock, color = Lp.red)
        } else {
          Icon(LpIcons.chevronRight, null, Modifier.size(18.dp), tint = Lp.muted)
        }
      },
    )
  }
}

/**
 * Fix one line up: edit its price and renewal date, open it at the company, or remove
 * what you saved for it.
 */
@Composable
private fun CostMenu(c: Controller, s: Server, l: CostLine, close: () -> Unit) {
  val hub = c.costs
  // Whether the line has a saved entry decides two things: where editing starts and whether the
  // remove button appears.
  val saved = c.settings.costs.firstOrNull { it.key == l.key }
  // Only server lines get a control-panel link, taken from the server's hosting.
  val panel = if (l.kind == "server") c.hostingOf(s).panel else null
  LpSheet(
    title = costTitle(l),
    sub = listOfNotNull(
      l.source?.let { "From $it" },
      costPrice(l),
    ).joinToString(" · ").ifBlank { null },
    onClose = close,
    icon = kindIcon(l.kind),
  ) {
    // The sheet closes before editing starts. Without a saved entry, a new `CostEntry` is built
    // from the line's shown fields, so the dialog opens with what the row displays.
    PillButton("Edit price and date", LpIcons.edit,
      { close(); hub.editing = saved ?: CostEntry(l.key, l.label, l.kind, l.amount, l.currency, l.period, l.renews, l.autoRenew, l.note, l.serverId) },
      style = PillStyle.PRIMARY, modifier = Modifier.fillMaxWidth())
    if (panel != null) {
      VSpace(8)
      PillButton("Open at ${l.source ?: "the company"}", LpIcons.external,
        { close(); c.openUrl(panel) },
        style = PillStyle.PRIMARY, modifier = Modifier.fillMaxWidth())
    }
    if (saved != null) {
      VSpace(8)
      // Keys with the "manual:" prefix are hand-added lines. Both labels call the same
      // `hub.remove`.
      val manual = l.key.startsWith("manual:")
      PillButton(if (manual) "Remove this line" else "Forget my changes", LpIcons.trash,
        { close(); hub.remove(l.key) },
        style = PillStyle.DANGER, modifier = Modifier.fillMaxWidth())
    }
  }
}

/**
 * Costs and renewal dates. The server's own rental and its domains come from where you
 * pay for them ([Costs]); the rest is anything you add by hand. One card: a month-and-year
 * total, then everything that is coming up.
 */
@Composable
fun CostsSection(c: Controller, s: Server) {
  // Load the domains when the section opens; their registrars are shown on the rows.
  LaunchedEffect(Unit) { c.domains.refresh() }
  val hub = c.costs
  val lines = hub.linesFor(s)
  val totals = Costs.totals(lines)
  // Counts lines due within 0 to 30 days; a missing daysLeft becomes Int.MAX_VALUE and is left
  // out.
  val soon = lines.count { (it.daysLeft ?: Int.MAX_VALUE) in 0..30 }
  // Maps domain name to registrar, used as the row logo for domain lines; it holds whatever
  // `c.domains.rows()` returns when the section draws.
  val registrars = c.domains.rows().associate { it.name to it.registrar }
  // Holds the tapped line; null hides the sheet.
  var menu by remember { mutableStateOf<CostLine?>(null) }
  val info = "The server's rent at your hosting company and its domains are found by " +
    "themselves, with their renewal dates. You add the price (the app can't read what a " +
    "company charges you), and anything else you pay for this server, such as backup " +
    "space. You get a reminder 30, 14, 7 and 1 days before each date. Costs that belong " +
    "to your whole account will come with a later report across all servers."

  // First-use nudge: this server's company can be linked but isn't yet, so offer the link.
  val host = c.hostingOf(s)
  // The nudge needs a known company that is not linked, with an id `CompanyLinks` can link. A
  // paired server that is a member hides it; a null `paired` still shows it.
  if (host.company != null && !host.linked &&
    host.company.id?.let(CompanyLinks::canLink) == true && s.paired?.isMember != true
  ) {
    LpCard() {
      Row(verticalAlignment = Alignment.CenterVertically) {
        host.company.id?.let { ProviderLogo(it, 40.dp); Spacer(Modifier.width(12.dp)) }
        Column(Modifier.weight(1f)) {
          Text("Fill this in automatically", style = MaterialTheme.typography.titleMedium)
          Text("Link ${host.company.name} to see this server's price and renewal date",
            style = MaterialTheme.typography.bodySmall, color = Lp.muted)
        }
      }
      VSpace(10)
      PillButton("Link", LpIcons.link, { c.openSection(s, ServerSection.HOSTING) },
        style = PillStyle.POSITIVE, modifier = Modifier.fillMaxWidth())
    }
  }

  SectionHeader(LpIcons.calendar, "Costs", "What ${s.name} costs, and when it renews")

  // The Add button, shared by the empty card and the filled card. It starts the dialog on a fresh
  // entry from `hub.newEntry`.
  val add: @Composable () -> Unit = {
    Box(Modifier.layoutId("lp-info")) {
      PillButton("Add", LpIcons.plus, { hub.editing = hub.newEntry(s.id) },
        modifier = Modifier, style = PillStyle.POSITIVE, compact = true)
    }
  }
  if (lines.isEmpty()) {
    LpCard {
      CardTitle(LpIcons.calendar, "Costs", "Nothing added yet") {
        Row(verticalAlignment = Alignment.CenterVertically) { add(); InfoButton("Costs", info) }
      }
    }
  } else {
    LpCard() {
      val monthly = if (totals.isEmpty()) "No prices yet"
        else totals.entries.joinToString(" · ") { (cur, v) -> "${Costs.money(v.first, cur)} a month" }
      val yearly = totals.entries.joinToString(" · ") { (cur, v) ->
        "${Costs.money(v.second, cur).removeSuffix(".00")} a year"
      }
      // The subtitle leads with the yearly totals when there are any, then the 30-day count. A
      // count of 1 reads "1 thing renews in the next 30 days".
      val sub = (if (yearly.isBlank()) "" else "$yearly · ") +
        if (soon > 0) "$soon ${if (soon == 1) "thing renews" else "things renew"} in the next 30 days"
        else "nothing renews in the next 30 days"
      CardTitle(LpIcons.calendar, monthly, sub) {
        Row(verticalAlignment = Alignment.CenterVertically) { add(); InfoButton("Costs", info) }
      }
      VSpace(10)
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        CompositionLocalProvider(LocalGapsOwned provides true) {
          // Each row's logo is its domain's registrar; non-domain lines, or domains not in the
          // map, get null and fall back to the kind glyph.
          lines.forEach { l ->
            CostRow(c, l, l.domain?.let { registrars[it] }) { menu = l }
          }
        }
      }
    }
  }

  FoldLine(LpIcons.bell, "Reminders", "Tell me 30 days before something renews") {
    NoteLine(
      "You get letters 30, 14, 7 and 1 days before each date, and one the morning of. " +
        "Told again is never happening again.",
      Lp.muted, null,
    )
  }

  // Costs not yet tied to any server; they are only counted here and sorted in Settings.
  val loose = hub.unlinked()
  if (loose.isNotEmpty()) {
    NoteLine(
      "${loose.size} ${if (loose.size == 1) "cost isn't" else "costs aren't"} linked to " +
        "a server yet. Sort ${if (loose.size == 1) "it" else "them"} in Settings.",
      Lp.muted, LpIcons.infoCircle,
    )
  }

  // The sheet and the dialog are drawn last, over the section. The sheet's edit action closes the
  // sheet before setting `editing`, so both don't stay open.
  menu?.let { CostMenu(c, s, it) { menu = null } }
  hub.editing?.let { CostDialog(c, it) }
}

/** Price, currency, period and renewal date for one line; a saved line can be removed again. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CostDialog(c: Controller, e: CostEntry) {
  val hub = c.costs
  // Field state is keyed on `e.key`: opening another entry resets every field, while the same
  // entry keeps what was typed across recompositions.
  var label by remember(e.key) { mutableStateOf(e.label) }
  var kind by remember(e.key) { mutableStateOf(e.kind) }
  var amount by remember(e.key) {
    // Whole amounts are shown without ".0": 5.0 becomes "5", 4.99 stays "4.99", and null becomes
    // an empty field.
    mutableStateOf(e.amount?.let { if (it == it.toLong().toDouble()) it.toLong().toString() else it.toString() }.orEmpty())
  }
  var currency by remember(e.key) { mutableStateOf(e.currency) }
  var period by remember(e.key) { mutableStateOf(e.period) }
  var renews by remember(e.key) { mutableStateOf(e.renews.orEmpty()) }
  var note by remember(e.key) { mutableStateOf(e.note) }
  // A comma counts as the decimal mark, so "4,99" reads as 4.99. A blank price is allowed;
  // negative or unreadable text fails.
  val priceOk = amount.isBlank() || amount.replace(',', '.').toDoubleOrNull()?.let { it >= 0 } == true
  // A date must be readable as a date and written as YYYY-MM-DD.
  val dateOk = renews.isBlank() || c.domains.daysUntil(renews) != null && renews.trim().matches(Regex("\\d{4}-\\d{2}-\\d{2}"))
  val manual = e.key.startsWith("manual:")
  LpDialog(
    title = if (manual && e.label.isBlank()) "Add something you pay for" else "Costs: ${e.label.ifBlank { "this" }}",
    onDismiss = { hub.editing = null },
    confirm = {
      Row {
        // Removing is offered only once the key is in the saved settings.
        if (c.settings.costs.any { it.key == e.key }) LpTextButton({ hub.remove(e.key) },
          LpIcons.trash, Lp.red) { Text(if (manual) "Remove this line" else "Forget my changes") }
        // Save needs a valid price and date, plus a name for manual lines. The label names the
        // failing check, price before date.
        LpTextButton(
          {
            // Saving repeats the comma replacement and trims text. A blank price becomes null
            // amount, and a blank date becomes null renews.
            hub.save(e.copy(
              label = label.trim(), kind = kind,
              amount = amount.replace(',', '.').toDoubleOrNull(),
              currency = currency, period = period,
              renews = renews.trim().ifBlank { null },
              note = note.trim(),
            ))
          },
          enabled = priceOk && dateOk && (label.isNotBlank() || !manual),
        ) { Text(if (priceOk && dateOk) "Save" else if (!priceOk) "Check the price" else "Check the date") }
      }
    },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Manual lines are named and sorted here; a server line comes with all of that.
        if (manual) {
          LpField("What is it", label, { label = it }, placeholder = "For example Backup storage")
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
          if (manual) {
            // Only manual lines choose their kind; server and domain lines keep theirs.
            listOf("server" to "Server", "domain" to "Domain", "storage" to "Storage",
                   "vpn" to "VPN", "other" to "Other").forEach { (k, w) ->
              ChoiceChip(w, kindIcon(k), kind == k, { kind = k })
            }
          }
        }

        LpField("Price", amount, { amount = it }, placeholder = "For example 4.99")
        if (!priceOk) NoteLine("That isn't a price.", Lp.red, LpIcons.warn)

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
          // A fixed set of three currencies; a currency outside it shows with no chip selected,
          // and stays unless the user picks one.
          listOf("EUR", "GBP", "USD").forEach { cur -> ChoiceChip(cur, LpIcons.hash, currency == cur, { currency = cur }) }
          listOf("month" to "a month", "year" to "a year", "once" to "once").forEach { (p, w) ->
            ChoiceChip(w, LpIcons.clock, period == p, { period = p })
          }
        }

        LpField("Renews or ends on", renews, { renews = it }, placeholder = "YYYY-MM-DD")
        if (!dateOk) NoteLine("Write the date like 2027-03-31.", Lp.red, LpIcons.warn)

        LpField("Note", note, { note = it }, placeholder = "Optional")
      }
    },
  )
}

/** The domain a line is for, when it is a domain's line: its key names it, as in [Costs.nameFor]. */
private val CostLine.domain: String?
  get() = if (Costs.kindOf(key, kind) == "domain") key.removePrefix("domain:").ifBlank { null } else null
