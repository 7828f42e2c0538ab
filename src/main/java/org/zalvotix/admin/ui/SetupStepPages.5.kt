package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.WebAddressState
import org.zalvotix.admin.model.Server

// Sheet asking to confirm moving a domain's DNS to the given company.
@Composable 
fun MoveDnsConfirm(company: String, close: () -> Unit, go: () -> Unit) {
 LpSheet("Move its DNS to " + company + "?", "Optional", close, icon = LpIcons.refresh) {
   Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap), horizontalAlignment = Alignment.Start) {
     PageCard(LpIcons.list, "What happens") { Text(moveDnsWhatHappens(company)) }
     PageCard(LpIcons.key, "What it needs") { Text(moveDnsWhatItNeeds(company)) }
     // Only this button runs go; "Not now" runs close, the same callback given to the sheet.
     PillButton("Move to " + company, LpIcons.refresh, go, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
     PillButton("Not now", LpIcons.x, close, Modifier.fillMaxWidth(), PillStyle.TONAL)
   }
 }
}

// Row showing what a domain is used for, with a picker to change it.
@Composable 
fun PurposeRow(c: Controller, s: Server, w: WebAddressState) {
 // These value strings are both what w.purpose is matched against and what setPurpose receives, so
 // renaming one breaks the lookup.
 val options = listOf(
  PickOption("site", "Website and email", LpIcons.globe, "Apps and mail use this name"),
  PickOption("email", "Email only", LpIcons.mail, "Only mail records are wanted"),
  PickOption("parked", "Not used yet", LpIcons.pause, "Nothing is wanted; it stays parked"))
 // w.purpose must be "site", "email" or "parked"; any other value makes first throw
 // NoSuchElementException.
 val current = options.first { it.value == w.purpose }
 PageRow(null, "What it's for", current.line,
  trailing = { Icon(LpIcons.chevronDown, contentDescription = null) },
  expandable = true,
  content = {
   OptionPicker("What it's for", options, w.purpose, { c.dnsWanted.setPurpose(s, w.domain, it) })
  })
}
