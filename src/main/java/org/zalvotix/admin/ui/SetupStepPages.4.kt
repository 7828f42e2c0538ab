package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.install.DnsRecordsStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.WebAddresses

@Composable
fun WebAddressPage(c: Controller, domain: String) {
    val x = c.installer.ctx()
    val a = rememberActor(c)
    // Without a server there is nothing to show, so the whole page renders empty.
    val s = x.server ?: return

    // Refresh the domain list and this server's records, then check its wanted DNS if not known yet.
    LaunchedEffect(domain) {
        c.domains.refresh()
        c.domains.readServer(s)
        // Runs only when no wanted-DNS row exists for this server id. A failing check is swallowed
        // so the effect ends quietly and the page keeps showing its checking state.
        if (c.dnsWanted.rows[s.id] == null) runCatching { c.dnsWanted.check(s) }
    }
    val w = WebAddresses.of(x, domain)

    // Order matters: parked wins over everything, and a missing record list shows as checking
    // before the unchecked case is tried.
    val accent =
        when {
            w.parked -> Lp.faint
            w.records == null -> Lp.cyan // still checking
            w.unchecked -> Lp.faint // nothing known yet
            w.records.isNotEmpty() && !w.points -> Lp.amber // points to the wrong place
            w.toImprove > 0 -> Lp.orange
            else -> Lp.green
        }
    PageState(
        LpIcons.Globe,
        WebAddresses.answer(w),
        WebAddresses.where(w),
        accent,
    )

    c.domains.linkingLine()?.let { line -> LpCard { PageNote(LpIcons.Clock, line, Lp.cyan) } }

    PurposeRow(c, s, w)

    // A parked domain shows only the purpose row, with no link, records or move offers.
    if (w.parked) {
        return
    }
    // Kept as a local so the null check below carries into the click lambdas.
    val hostId = w.dnsHostId

    val refusal = w.refusal

    // Why the link was turned away.
    if (refusal != null) {
        LinkRefusedCard(c, refusal)
    }

    // Linked, but the list is still being read.
    if (w.linkState == "reading") {
        LpCard { PageNote(LpIcons.Clock, "Reading your web addresses at ${w.dnsHost}…", Lp.cyan) }
    }

    // Linked, yet the account's list doesn't have this domain.
    if (w.linkState == "missing") {
        PageState(
            LpIcons.Warn,
            "Not in your ${w.dnsHost} account",
            "${w.dnsHost} is linked, but its list doesn't have ${w.domain}",
            Lp.amber,
            lead =
                "${w.dnsHost} answered, but ${w.domain} isn't among the domains of the account " +
                    "that's linked. If it was moved or bought on another account, link that one; " +
                    "otherwise check again.",
        ) {
            PillButton(
                "Check again",
                LpIcons.Refresh,
                { c.domains.readAgain() },
                Modifier.fillMaxWidth(),
                PillStyle.PRIMARY,
                processing = c.domains.listBusy,
                processingLabel = "Checking…",
            )
        }
    }

    // The DNS host can be linked, so the records get set up by the app itself.
    if (w.canLink && hostId != null) {
        PageRow(
            icon = null,
            title = "Link ${w.dnsHost}",
            sub = "Then ${Brand.name} adds and fixes this address's records by itself",
            iconTint = Lp.orange.copy(alpha = 0.85f),
            // The company's own mark.
            leading = { ProviderLogo(hostId, 42.dp, w.dnsHost) },
            emphasized = true,
            action = {
                PillButton(
                    "Link",
                    LpIcons.Link,
                    { c.go(Screen.ProviderConnect(hostId)) },
                    Modifier,
                    PillStyle.POSITIVE,
                    compact = true,
                )
            },
            onClick = { c.go(Screen.ProviderConnect(hostId)) },
        )
    }

    val records = w.records
    if (records == null) {
        PageLoading("Checking its records…")
        return
    }
    // Keyed by domain, so switching domains folds the raw records again.
    var raw by remember(domain) { mutableStateOf(false) }

    // One row per group of records, with the raw records behind a toggle.
    val groups = WebAddresses.groups(w)
    PageCard(
        LpIcons.List,
        "Records",
        if (groups.isNotEmpty()) "${groups.count { it.ok || it.accepted }} of ${groups.size} fine" else null,
        accent = if (groups.all { it.ok || it.accepted }) Lp.green else Lp.amber,
    ) {
        if (groups.isEmpty()) {
            Text("${s.name} has no public address to point names at yet.", color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
        }
        for (g in groups) {
            PageRow(
                icon = if (g.ok) LpIcons.Check else if (g.accepted) LpIcons.Eye else LpIcons.Alert,
                title = g.title,
                sub = g.line,
                tone = if (g.ok) TileTone.GREEN else if (g.accepted) TileTone.BLUE else TileTone.AMBER,
                trailing = buildList { if (g.accepted) add("Accepted" to Lp.faint) },
                action =
                    if (!g.ok && g.info == null && g.key.isEmpty()) null
                    else {
                        { WebAddressPageGroupDetail(g, c, s, domain) }
                    },
            )
        }

        if (w.unchecked) PillButton("Check again", LpIcons.Refresh, { a.run(DnsRecordsStep, x, StepChoice("check", "Check now")) }, Modifier.fillMaxWidth(), PillStyle.POSITIVE, processing = a.busy, processingLabel = "Checking…")
        // Fixing needs a linked host and a finished check, so it never shows together with "Check
        // again". Both buttons share the same busy flag.
        if (w.linked && w.bad > 0 && !w.unchecked) PillButton("Fix the records", LpIcons.Wrench, { a.run(DnsRecordsStep, x, StepChoice("apply", "Set up what is missing")) }, Modifier.fillMaxWidth(), PillStyle.POSITIVE, processing = a.busy, processingLabel = "Working…")
        // Here records is non-null, so this only hides the toggle when the list is empty.
        if (!records.isNullOrEmpty()) FoldLink(
            if (raw) "Hide the raw records" else "Show the raw records",
            raw,
            { raw = !raw },
        )
        if (raw) for (r in records) {
            Row(
                Modifier.fillMaxWidth().pageBox().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A record that differs but isn't owned counts as fine. Only owned differences or
                // other states are marked amber.
                val ok = r.state == CheckState.OK || (r.state == CheckState.DIFFERENT && !r.owned)
                Tag(r.edit.type, if (ok) Lp.green else Lp.amber)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(r.fqdn, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                    Text(r.value + if (!ok) " · ${r.status.lowercase()}" else "", color = Lp.faint, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                }
            }
        }
    }
    ErrorCard(a)
    // Offer to move the domain's DNS to the recommended company, behind a confirmation.
    val moveTo = dnsCompanies().firstOrNull { it.dnsRecommended }
    var confirm by remember(domain) { mutableStateOf(false) }
    // Hidden when no company is recommended or the domain's DNS already lives there.
    if (moveTo != null && w.dnsHostId != moveTo.id) {
        PageCard(LpIcons.Refresh, "Move where its DNS lives") {
            PageRow(
                icon = null,
                title = "Move its DNS to ${moveTo.name}",
                sub = "Optional · ${Brand.name} keeps your records the same",
                leading = { ProviderLogo(moveTo.id, 42.dp, moveTo.name) },
                onClick = { confirm = true },
            )
        }
        if (confirm) {
            MoveDnsConfirm(
                moveTo.name,
                close = { confirm = false },
                go = {
                    confirm = false
                    c.go(Screen.HostDomain(domain))
                },
            )
        }
    }
}
