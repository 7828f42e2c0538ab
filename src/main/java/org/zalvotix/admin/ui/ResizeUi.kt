/*
 * Compose UI for moving a hosted server to a bigger plan, driven entirely by the shared resize
 * state at c.ovh.sizes. ResizeSheets draws a sheet while that state belongs to this server and its
 * sheet is open, switching on the phase between loading text, a plan list, a priced confirm page
 * and a failure note. ResizeCard draws on the page only while the sheet is closed, covering
 * ordering progress, completion with an optional disk unlock, and failures. Both composables hold
 * no state of their own: user actions go back through the state's pick, confirm, back, close,
 * recheck, clearPending and dismiss calls.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material3.LocalContentColor
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ResizePhase
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Money
import org.zalvotix.admin.provider.ResizeOption
import org.zalvotix.admin.provider.ResizeQuote

/** Resize a hosted server: pick a bigger size, see the price, confirm, place the order. */

private fun price(o: ResizeOption?): String? {
  // A plan with no monthly figure yields no price line, and callers then leave the price out of
  // the text.
  if (o == null) return null
  val m = o.monthly ?: return null
  return Money.format(m, o.currency ?: "")
}

/**
 * The difference is shown only when both monthly figures exist, the currencies match and the
 * option costs more. For example, 20 against a current 15 in one currency gives "+" plus the
 * formatted 5, then "a month". A null now, as for the current row, always falls back to the
 * generic wording.
 */
private fun more(o: ResizeOption, now: ResizeOption?): String {
  val m = o.monthly; val cn = now?.monthly
  return if (m != null && cn != null && o.currency == now?.currency && m > cn)
    "+${Money.format(m - cn, o.currency ?: "")} a month" else "a month, VAT included"
}

/**
 * Joins the current and target plan names with an arrow; if only one is known, only that name is
 * shown, and with neither the result is empty.
 */
private fun fromTo(s: Server, c: Controller): String {
  val ch = c.ovh.sizes.choices
  val cur = ch?.current?.name
  val tgt = c.ovh.sizes.target?.name
  return listOfNotNull(cur, tgt).joinToString(" → ")
}

@Composable
fun ResizeSheets(c: Controller, s: Server) {
  val r = c.ovh.sizes
  val colo = c.hostingOf(s).company?.name ?: "your hosting company"
  // This guard is the inverse of ResizeCard's, so the sheet and the page card are never drawn for
  // the same state at once.
  if (!r.mine(s) || !r.sheetOpen) return
  // This one flag switches the title, the subtitle, the back button and the footer together.
  val confirmed = r.phase == ResizePhase.CONFIRM
  val quote = r.quote
  LpSheet(if (confirmed) "Change size of ${s.name}?" else "Change size",
    sub = if (confirmed) fromTo(s, c) else "${s.name} · bigger plans only",
    onClose = { r.close() },
    onBack = if (confirmed) ({ r.back() }) else null,
    icon = LpIcons.upload,
    footer = if (!confirmed || quote == null) null else {{
      // Only this button on the confirm page calls confirm, so no order is placed from the plan
      // list.
      PillButton("Change size to ${quote.option.name}", LpIcons.upload, onClick = { r.confirm(s) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), style = PillStyle.POSITIVE)
    }},
  ) {
    // ORDERING, WORKING and DONE fall to the empty branch here; they are shown by ResizeCard once
    // the sheet closes.
    when (r.phase) {
      ResizePhase.LOADING -> Loading("Asking $colo which plans ${s.name} can move to…")
      ResizePhase.PRICING -> Loading("Asking $colo for the exact price…")
      ResizePhase.PICK -> {
        r.error?.let { NoteLine(it, Lp.Amber, LpIcons.warn) }
        val ch = r.choices
        // The current plan first, shown but not tappable.
        ch?.current?.let { PlanRow(o = it, now = null, current = true, onTap = null) }
        // Each row passes the current plan as now, so its text can show the monthly increase. A
        // null or empty option list gives the empty card instead.
        if (ch != null && ch.options.isNotEmpty()) ch.options.forEach { o -> PlanRow(o = o, now = ch.current, current = false, onTap = { r.pick(s, o) }) }
        else LpCard { Empty(Icons.Filled.AspectRatio, colo, "Your hosting company has not offered any bigger sizes here.") }
        Plain("Prices are what $colo says it will charge, VAT included. Nothing is bought until you confirm.", MaterialTheme.typography.bodySmall, Lp.Muted)
      }
      // If the quote is missing, the body stays empty and the footer is hidden as well.
      ResizePhase.CONFIRM -> quote?.let { q ->
        EntryBox(content = { ResizeSheetsPlanOptionContent(q) })
        EntryBox(content = { chargeSecond(q, colo) })
        // With no chargeNow, a generic sentence is used. Otherwise the company's own chargeText is
        // preferred, and the formatted amount is the fallback.
        Plain("A month, VAT included." + (q.chargeNow?.let { " $colo charges ${q.chargeText ?: Money.format(it, q.currency)} now, the difference for the time already paid, to your saved payment method." } ?: " $colo charges the difference to your saved payment method."), MaterialTheme.typography.bodySmall, Lp.Muted)
        // A non-null unlock means the server needs its disk password after the restart, so the
        // warning says so.
        NoteLine(
          if (s.unlock != null) "Your server restarts and waits for its disk password. Have it ready, or keep it in LibreVault first."
          else "Your server restarts. It is offline for a few minutes.",
          Lp.Amber, LpIcons.refresh)
        q.note?.let { Plain(it, MaterialTheme.typography.bodySmall, Lp.Muted) }
        // Only pairs that have both a name and a URL become links; the others are skipped.
        q.contracts.forEach { (n, u) ->
          if (n != null && u != null) Text(n, color = Lp.Cyan, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.clickable { c.openUrl(u) })
        }
      }
      ResizePhase.FAILED -> {
        NoteLine(r.error ?: "Something went wrong. Nothing was ordered.", Lp.Red, LpIcons.warn)
        // unsure marks an order whose outcome is unknown, so the user can ask again or state that
        // nothing was ordered.
        if (r.unsure) { VSpace(8); PillButton("Check again", LpIcons.refresh, onClick = { r.recheck(s) }, modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED) }
        if (r.unsure) { VSpace(8); PillButton("I checked: nothing was ordered", LpIcons.check, onClick = { r.clearPending(s) }, modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED) }
      }
      else -> {}
    }
  }
}

@Composable private fun Loading(text: String) = PageLoading(text)

/**
 * A null onTap draws the row as plain, untappable content; the sheet uses this for the current
 * plan.
 */
@Composable private fun PlanRow(o: ResizeOption, now: ResizeOption?, current: Boolean, onTap: (() -> Unit)?) {
  // One body, drawn plain or wrapped in a tappable Box.
  val body: @Composable () -> Unit = { ListRowItem(icon = LpIcons.server, tint = if (current) Lp.Green else Lp.Cyan, first = false,
    lines = {
      Text(o.name, style = MaterialTheme.typography.bodyLarge, color = LocalContentColor.current,
        fontWeight = FontWeight.Medium, modifier = Modifier.padding(horizontal = 12.dp))
      Text(buildString {
        if (current) append("Your current size")
        // Separators are added only after earlier text. For a current plan, the line reads "Your
        // current size · <price> · a month, VAT included".
        price(o)?.let { if (current) append(" · ") ; append(it) }
        // For a tappable plan with a price, the line reads "<price> · +<difference> a month".
        // Without a price, only the trailing text is shown, with no leading separator.
        more(o, now).let { if (current || price(o) != null) append(" · "); append(it) }
      }, style = MaterialTheme.typography.bodySmall, color = Lp.Muted,
        modifier = Modifier.padding(horizontal = 12.dp))
    },
  ) }
  if (onTap != null) Box(Modifier.clickable(role = Role.Button, onClickLabel = "Change size to ${o.name}", onClick = onTap)) { body() } else body()
}

/** The page card for a resize outside the sheet: progress, done, or failed. */
@Composable fun ResizeCard(c: Controller, s: Server) {
  val colo = c.hostingOf(s).company?.name ?: "your hosting company"
  val r = c.ovh.sizes
  // The card shows only while the sheet is closed and the state belongs to this server.
  if (!r.mine(s) || r.sheetOpen) return
  // A missing target becomes blank; the subtitle below drops blank parts, so it never shows a bare
  // arrow.
  val to = r.target?.name ?: ""
  val from = r.choices?.current?.name
  val unlock = s.unlock != null
  when (r.phase) {
    ResizePhase.ORDERING, ResizePhase.WORKING -> LpCard {
      CardTitle(LpIcons.upload, "Changing size",
        listOfNotNull(s.name, listOfNotNull(from, to.takeIf { it.isNotBlank() }).joinToString(" → ").takeIf { it.isNotBlank() }).joinToString(" · "))
      VSpace(12)
      val steps = listOf("Order placed with $colo",
        "$colo is resizing the server",
        "Waiting for it to start again") + (if (unlock) listOf("Disk password") else emptyList())
      // The highlighted step index runs from 0 to 2. ORDERING gives 0, the restart-wait step text
      // gives 2, and any other step text gives 1.
      val at = when {
        r.phase == ResizePhase.ORDERING -> 0
        r.step == "Waiting for it to start again" -> 2
        r.step == "Order placed with $colo" -> 1
        else -> 1
      }
      EntryBox(content = { ResizeCardStepsContent(steps, at, colo) })
      VSpace(8)
      Text("You can leave this page. ${Brand.name} keeps watching and tells you when it is done.",
        color = Lp.Faint, style = MaterialTheme.typography.bodySmall)
    }
    // When the disk is locked, the card offers an unlock first, and the note says whether a saved
    // password is used.
    ResizePhase.DONE -> LpCard {
      CardTitle(LpIcons.checkCircle, "Now $to", if (unlock) "${s.name} is bigger and is waiting for its disk password" else "${s.name} is bigger and running")
      VSpace(12)
      if (unlock) {
        PillButton("Unlock the disk", LpIcons.unlock, onClick = { c.unlockNow(s) }, modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
        VSpace(8)
        NoteLine(if (c.canOneTapUnlock(s)) "The disk password kept in LibreVault is used." else "You will be asked for the disk password.", Lp.Cyan, LpIcons.lock)
        VSpace(8)
      }
      PillButton("Done", LpIcons.check, onClick = { r.dismiss() }, modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
    }
    ResizePhase.FAILED -> when {
      // The sheetOpen check always passes here, because the guard above already returned when the
      // sheet was open.
      r.unsure && !r.sheetOpen -> LpCard {
        CardTitle(LpIcons.alert, "Check your orders", s.name)
        VSpace(12)
        NoteLine(r.error ?: "", Lp.Amber, LpIcons.clock)
        VSpace(8)
        PillButton("Check again", LpIcons.refresh, onClick = { r.recheck(s) }, modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
        VSpace(8)
        PillButton("I checked: nothing was ordered", LpIcons.check, onClick = { r.clearPending(s) }, modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
      }
      // Read-only: it says that an order went in and is not running, and offers only a way off
      // the page.
      r.ordered -> LpCard {
        CardTitle(LpIcons.alert, "Still changing size", s.name)
        VSpace(12)
        NoteLine(r.error ?: "", Lp.Amber, LpIcons.clock)
        VSpace(8)
        PillButton("Done", LpIcons.check, onClick = { r.dismiss() }, modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
      }
      else -> {}
    }
    else -> {}
  }
}

/**
 * This helper pads plain text slightly, so sheet notes line up with the other content.
 */
@Composable private fun Plain(text: String, style: TextStyle, color: Color) =
  Text(text, color = color, style = style, modifier = Modifier.padding(horizontal = 4.dp))

// The confirm sheet's second entry: the new plan's monthly price at the company.
@Composable
private fun ColumnScope.chargeSecond(q: ResizeQuote, co: String) {
  Text("Price at $co", style = MaterialTheme.typography.bodySmall, color = Lp.faint)
  // A quote whose option has no monthly figure shows "Not given" instead of a price.
  Text(price(q.option) ?: "Not given", style = MaterialTheme.typography.titleMedium, color = Lp.ink)
}
