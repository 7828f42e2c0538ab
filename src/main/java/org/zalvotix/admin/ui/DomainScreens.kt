/*
 * Draws a domain's pages from the controller's domains hub: the main page, one screen per part,
 * the guide of help topics and the buy flow. DomainScreen reads the hub's row, plan, apply phase,
 * messages and zone error each time it composes, and its buttons call back into the hub (apply,
 * cancelPlan, undo, editing, previews). The three parts are listed once in domainParts, which
 * gives both the nav rows on the main page and the title and icon in DomainPartScreen, so a part
 * key must also match a branch of its when. BuyDomainScreen reads all its state from the hub's buy
 * object and shows only the ordered card once its phase is DONE.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.ApplyPhase
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.ovh.Money

/** The parts of a domain's page, each opening as its own screen. */
private val domainParts = listOf(
    Triple("records", "DNS records", LpIcons.list),
    Triple("dnssec", "DNSSEC", LpIcons.shield),
    Triple("apps", "Records for apps", LpIcons.grid),
)

/**
 * One domain: who registered it and who answers for it, a change waiting for a yes, the move of
 * its DNS, and its parts (records, DNSSEC, app records).
 */
@Composable
fun DomainScreen(c: Controller, name: String) {
    val hub = c.domains
    // Opening sets up the live check and the zone; a screen reached some other way opens here.
    LaunchedEffect(name) { if (hub.current != name) hub.open(name) }
    // row is null when no linked company lists the domain; every About line below is then skipped
    // and only the note is drawn.
    val row = hub.row(name)
    JobPage(
        name, sellerName(row?.registrar)?.let { "Registered at $it" }, LpIcons.globe,
        { c.goBack() },
        actions = { DomainHeaderAction(hub, c, name)(this) },
    ) {
        PageCard(LpIcons.globe, "About $name") {
            row?.answeredBy?.let { LpRow("DNS answered by", it) }
            // sellerName may not know the registrar id, so the raw value is shown then.
            row?.registrar?.let { LpRow("Registrar", sellerName(it) ?: it) }
            val left = row?.daysLeft
            // Example: expires "E" with daysLeft 30 gives "E · in 30 days"; with daysLeft null the
            // date stands alone.
            row?.expires?.let { LpRow("Expires", it + (left?.let { d -> " · in $d days" } ?: "")) }
            row?.autoRenew?.let { LpRow("Renews by itself", if (it) "Yes" else "No") }
            row?.dnssec?.let { LpRow("DNSSEC", if (it) "On" else "Off") }
            row?.home?.let { LpRow("Home server", it.name, last = true) }
            if (row == null) NoteLine("Not in your companies' lists yet.", Lp.muted, LpIcons.infoCircle)
        }
        MoveRow(c, name)
        ZoneRecordsCard(c, name)
        DomainMailCard(c, name)
        DomainAppCard(c, name)
        // A change waits for a yes before anything is written.
        hub.plan?.let {
            // The card shows only while the hub holds a plan; a blank plan title falls back to the
            // generic one.
            PageCard(LpIcons.edit, hub.planTitle.ifBlank { "A change to make" }, tone = Lp.amber) {
                for (n in hub.planNotes) NoteLine(n, Lp.muted, LpIcons.infoCircle)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // While the apply phase is WORKING the button shows busy and Cancel below is
                    // disabled, so the plan can't be cancelled in the middle of a write.
                    PillButton("Make the change", LpIcons.check, { hub.apply() }, Modifier.weight(1f), PillStyle.PRIMARY,
                        busy = hub.applyPhase == ApplyPhase.WORKING)
                    PillButton("Cancel", LpIcons.x, { hub.cancelPlan() }, Modifier.weight(1f), PillStyle.OUTLINED,
                        enabled = hub.applyPhase != ApplyPhase.WORKING)
                }
            }
        }
        // Drawn outside the plan card, so the message shows whether or not a plan is waiting; it
        // is red only when the phase is FAILED.
        if (hub.applyMessage.isNotBlank()) NoteLine(hub.applyMessage,
            if (hub.applyPhase == ApplyPhase.FAILED) Lp.red else Lp.muted, LpIcons.infoCircle)
        // The undo button appears only when the hub reports a last change.
        hub.lastChange()?.let {
            PillButton("Undo the last change", LpIcons.refresh, { hub.undo() }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        }
        if (hub.zoneError.isNotBlank()) NoteLine(hub.zoneError, Lp.amber, LpIcons.warn)
        PageCard(LpIcons.list, "Its parts") {
            for ((part, title, icon) in domainParts) {
                // Each row sends only the part key; DomainPartScreen looks it up again in
                // domainParts.
                NavRow(icon, title, null, { c.screen = Screen.DomainPart(name, part) })
            }
        }
    }
}

/** One part of a domain's page: its records, its DNSSEC, or the records its apps need. */
@Composable
fun DomainPartScreen(c: Controller, name: String, part: String) {
    val hub = c.domains
    // A key not in domainParts uses the key itself as the title, the globe icon, and the else
    // branch's note below.
    val title = domainParts.firstOrNull { it.first == part }?.second ?: part
    JobPage(
        title, name, domainParts.firstOrNull { it.first == part }?.third ?: LpIcons.globe,
        { c.goBack() },
        actions = { DomainPartHeaderAction(part, hub, c, name)(this) },
    ) {
        when (part) {
            "records" -> DnsRecordsPage(c, name)
            "dnssec" -> {
                DnssecCard(c, name)
                LimitedKeyCard(c, name)
            }
            "apps" -> DnsForAppsCard(c, name)
            else -> NoteLine("Nothing to show here.", Lp.muted, LpIcons.infoCircle)
        }
    }
}

/** How web addresses work: the registrar, the DNS company and what happens in between. */
@Composable
fun DomainGuideScreen(c: Controller) {
    JobPage("How web addresses work", "Two companies, one name", LpIcons.book, { c.goBack() }) {
        // Each topic is a composable taking the Modifier that TopicGroup hands it.
        TopicGroup("Who does what", listOf<@Composable (Modifier) -> Unit>(
            { m -> DomainHelpRegistrar.invoke(m) },
            { m -> DomainHelpDnsCompany.invoke(m) },
            { m -> DomainHelpOneCompany.invoke(m) },
            { m -> DomainHelpOtherDnsCompany.invoke(m) },
        ))
        TopicGroup("What happens", listOf<@Composable (Modifier) -> Unit>(
            { m -> DomainHelpNameServers.invoke(m) },
            { m -> DomainHelpRecords.invoke(m) },
            { m -> DomainHelpCertificates.invoke(m) },
            { m -> DomainHelpBackupFirst.invoke(m) },
            { m -> DomainHelpWaitingTime.invoke(m) },
            { m -> DomainHelpManualRecords.invoke(m) },
        ))
    }
}

/**
 * Registers a domain: the company it is bought at, the name and its ending, the offers found,
 * then privacy, the price and the consent before the order.
 */
@Composable
fun BuyDomainScreen(c: Controller) {
    val buy = c.domains.buy
    // Both consent ticks are remembered per quote, so a new quote starts with them off and a yes
    // given to an earlier price is not carried over.
    val agreed = remember(buy.quote) { mutableStateOf(false) }
    val sure = remember(buy.quote) { mutableStateOf(false) }
    JobPage("Register a domain", buy.company?.let { "At ${buy.companyName}" }, LpIcons.globe, { c.goBack() }) {
        // Once ordered, only the ordered card is drawn; return@JobPage ends the page content
        // before the search and offers.
        if (buy.phase == ApplyPhase.DONE) {
            LpCard { with(BuyOrderedCard(buy, c)) { Content() } }
            return@JobPage
        }
        PageCard(LpIcons.cloud, "Where to buy it") {
            // Only sellers the buy state has a shop for are offered as choices.
            for (seller in buy.sellers.filter { buy.shopFor(it.id) != null }) RadioRow(
                selected = buy.company == seller.id,
                label = seller.name,
                sub = if (buy.connected(seller.id)) "Linked" else "Not linked yet",
                onClick = { buy.company = seller.id },
            )
        }
        LpCard { with(BuyNameSearchCard(buy)) { Content() } }
        if (buy.message.isNotBlank()) NoteLine(buy.message, Lp.amber, LpIcons.warn)
        if (buy.offers.isNotEmpty()) PageCard(LpIcons.list, "Found") {
            for (o in buy.offers) {
                // A blocked offer is drawn as the failed order and its note instead of a choice
                // row.
                val blocked = buy.blockedBy(o.domain)
                if (blocked != null) {
                    with(BuyFailedOrderCard(o)) { Content() }
                    with(BuyFailedNoteCard(blocked, buy, o)) { Content() }
                } else RadioRow(
                    selected = buy.offer?.domain == o.domain,
                    label = o.domain,
                    sub = o.firstYear?.let { "${Money.format(it, o.currency)} the first year" } ?: o.reason,
                    enabled = o.orderable,
                    onClick = { buy.pickOffer(o) },
                )
            }
        }
        // The owner card appears only after an offer is picked and only when the current shop asks
        // for an owner.
        if (buy.offer != null && buy.shop.needsOwner) BuyOwnerCard(buy)
        buy.offer?.let { o -> LpCard { BuyPrivacyCardContent(buy, o, c)(this) } }
        buy.errorLink?.let { link -> SmallLink("Open ${buy.companyName}") { c.openUrl(link, false) } }
        // The total is worked out from the quote on each composition and passed to the card with
        // both consent states.
        buy.quote?.let { q -> LpCard { BuyDomainCardContent(q, c, buy, buy.total(q), agreed, sure)(this) } }
        if (buy.phase == ApplyPhase.FAILED && buy.buyMessage.isNotBlank()) NoteLine(buy.buyMessage, Lp.red, LpIcons.warn)
    }
}
