package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.ProviderJob

/**
 * "All companies": one searchable list of every company, each shown as a name with its tags.
 * Linked companies sort first, the rest A–Z. Tap a row → the detail sheet.
 */
@Composable
private fun AllCompanies(c: Controller) {
    val query = remember { mutableStateOf("") }
    val details = remember { mutableStateOf<String?>(null) }
    // Base ids of the accounts you've linked.
    val linked = c.providers.connectedIds.map { ProviderCatalogue.baseId(it) }.toSet()
    // Search filters by name; "any-vps" is left out; de-dupe by id; sort linked-first then A–Z.
    val shown = ProviderCatalogue.all
        .filter { it.id != "any-vps" && (query.value.isBlank() || it.name.contains(query.value.trim(), ignoreCase = true)) }
        .distinctBy { it.id }
        .sortedWith(compareByDescending<ProviderInfo> { it.id in linked }.thenBy { it.name.lowercase() })

    LpCard {
        CardTitle(
            LpIcons.cloud, "All companies", "${shown.size} to choose from",
            action = {
                LpInfoButton { ByteHostingInfoPopup() }
            })
        VSpace(6)
        LpField("", query.value, { query.value = it }, placeholder = "Search companies")
        VSpace(6)
        for (info in shown) {
            // Only one job per company drives its tags, so a host built for both servers and
            // domains is tagged as a server host.
            val job = jobOf(info)
            CompanyRow(info.id, info.name, companyTags(c, info, job)) { details.value = info.id }
        }
    }

    // Detail popup for the tapped company — the generic sheet.
    details.value?.let { pid ->
        shown.firstOrNull { it.id == pid }?.let { info ->
            val job0 = jobOf(info)
            // The sheet is looked up in the filtered list, so a search that hides the tapped
            // company also hides its sheet. The id stays set, and the sheet returns if the company
            // matches again.
            CompanySheet(c, info, job0, onDismiss = { details.value = null }, connectAction = connectWord(c, info) to { c.providers.open(info.id) })
        }
    }
}

/** The tag list for a company: a cyan "Linked" for ones you've added; one availability tag; the pricing
 *  pills; a violet "Most private"; and a green "Recommended" for a top pick.
 */
fun companyTags(c: Controller, info: ProviderInfo, job: ProviderJob): List<Pair<String, Color>> {
    // Connected ids are reduced to base ids, so a linked variant marks its base company as linked.
    val base = c.providers.connectedIds.map { ProviderCatalogue.baseId(it) }
    val linked = base.contains(info.id)
    val out = mutableListOf<Pair<String, Color>>()

    if (linked) out.add("Linked" to Lp.cyan)
    // One availability tag: a host not built for this job reads "Coming soon" (unless it's a preview that
    // isn't ready yet); otherwise a ready one reads "Tested".
    when {
        info.id == "any-vps" -> {}                                  // never badged, wired or not
        // Branch order matters. A host not built for this job gets "Coming soon" even if ready. A
        // preview that isn't ready gets no availability tag at all.
        !info.builtFor(job) && (!info.preview || info.ready) ->
            out.add("Coming soon" to Lp.faint)
        // Only hosts built for this job reach this branch with ready set, so "Tested" implies
        // both.
        info.ready -> out.add("Tested" to Lp.green)
    }

    // Pricing pills; "Free credit" gets a € prefix.
    out.addAll(ProviderTags.pills(info).map { (t, col) -> (if (t == "Free credit") "€ $t" else t) to col })

    if (info.mostPrivate) out.add("Most private" to Lp.violet)

    // One green pick badge: a recommended server host, or a free-DNS host built for DNS.
    val pick = when {
        job == ProviderJob.SERVERS && info.serversRecommended -> "Recommended" to Lp.green
        // jobOf falls back to DNS even for hosts not built for it, so builtFor is checked here
        // too.
        job == ProviderJob.DNS && info.freeDns && info.builtFor(job) -> "Recommended" to Lp.green
        else -> null
    }
    pick?.let { out.add(it) }
    return out
}

/** The job a company is shown for: servers first, then domains, else DNS. */
private fun jobOf(info: ProviderInfo): ProviderJob =
    if (info.builtFor(ProviderJob.SERVERS)) ProviderJob.SERVERS
    else if (info.builtFor(ProviderJob.DOMAINS)) ProviderJob.DOMAINS
    else ProviderJob.DNS
