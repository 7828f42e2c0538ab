package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.ProviderJob

// "Manage" when the provider is already linked (compared by base id), otherwise "Link <name>".
private fun connectWord(c: Controller, info: ProviderInfo): String =
    if (info.id in c.providers.connectedIds.map { ProviderCatalogue.baseId(it) }) "Manage" else "Link ${info.name}"

// The companies to connect, grouped by job: servers, domains and DNS. Each row opens a detail sheet.
@Composable
private fun AddCompanyList(c: Controller) {
    // Only an id is kept. The sheet looks it up in the current job's list, so after switching to a
    // job without that company, no sheet shows but the id stays set.
    var details by remember { mutableStateOf<String?>(null) }       // a company id whose detail sheet is open
    val job = CompaniesNav.tab
    val jobs = listOf(
        PickOption(ProviderJob.SERVERS, "Servers", LpIcons.server, "Rent a server"),
        PickOption(ProviderJob.DOMAINS, "Domains", LpIcons.compass, "Buy and renew web addresses"),
        PickOption(ProviderJob.DNS, "DNS", LpIcons.globe, "Where a web address points"),
    )
    // Picking a job writes CompaniesNav.tab, which the list, the tags and the sheet lookup all
    // read.
    DropRow(LpIcons.cloud, "For:", "Companies for", jobs, job, { CompaniesNav.tab = it })

    LpCard {
        for (info in ProviderCatalogue.forJob(CompaniesNav.tab)) {
            // Every row but "any-vps" opens a sheet. That one goes straight to an empty server
            // editor.
            CompanyRow(
                logoKey = info.id,
                name = info.name,
                tags = companyTags(c, info, CompaniesNav.tab),
                onClick = {
                    if (info.id == "any-vps") { c.screen = Screen.Edit(null) } // the build-it-yourself server
                    else { details = info.id }                                 // a company - say what it does
                },
            )
        }
    }

    // Detail sheet for the chosen company.
    details?.let { id ->
        ProviderCatalogue.forJob(CompaniesNav.tab).firstOrNull { it.id == id }?.let { info ->
            CompanySheet(
                c, info, CompaniesNav.tab,
                { details = null },
                connectWord(c, info) to { c.providers.open(info.id) },
            )
        }
    }
}
