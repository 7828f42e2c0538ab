package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.status.AlertKind

fun alertHints(): String =
    AlertKind.values().joinToString("\n\n") { alertHintLabel(it) }

// ---------------------------------------------------------------- companies

// Linked accounts and connected providers, each as a company row, plus the
// company accounts card and the "More" group.
@Composable
fun CompaniesPage(c: Controller) {
    // Accounts and connected providers count together, e.g. 2 accounts plus 1 provider gives "3
    // linked".
    val linked = c.accounts.size + c.providers.connectedIds.size
    LpCard {
        CardTitle(
            LpIcons.cloud, "Companies you use",
            if (linked == 0) "None linked yet · link one to see prices and restart from the app"
            else "$linked linked · each login is kept in LibreVault"
        ) { CompaniesTitleAction(c) }
        // Shared by both loops, so only the very first row overall, whether account or provider,
        // gets first = true.
        var first = true
        c.accounts.forEach { a ->
            val used = c.servers.count { it.provider?.accountId == a.id }
            val hasKeys = c.keysOf(a) != null
            CompanyRow(first,
                logo = { AccountLogo(a) },
                name = a.name,
                line = listOfNotNull(
                    c.providers.info("ovh")?.let { "${it.name} · ${a.endpoint.uppercase()}" },
                    if (used == 0) "Not used by a server yet"
                    else "Used by ${if (used == 1) "1 server" else "$used servers"}",
                    if (hasKeys) "price and restart available" else "no keys saved",
                ).joinToString(" · "),
                ok = hasKeys,
            ) { c.go(Screen.Account(a)) }
            first = false
        }
        c.providers.connectedIds.forEach { k ->
            val (txt, tone) = stateLook(c.providers.state(k))
            CompanyRow(first,
                logo = { ProviderLogo(k, c) },
                name = c.providers.displayName(k),
                line = c.providers.info(k)?.let {
                    "${it.country} · " + it.jobs.joinToString(", ") { j -> j.title }
                } ?: "",
                ok = null,
                tag = txt to tone,
            ) { c.providers.open(k) }
            first = false
        }
    }

    CompanyAccountsCard(c)

    OpenGroup(LpIcons.moreH, "More") {
        NavRow(LpIcons.cloud, "All companies",
            "Every company the app can link", { c.go(Screen.Providers) })
        NavRow(LpIcons.plus, "Add a console key by hand",
            "For when the normal link doesn't work", { c.go(Screen.Account(null)) })
    }
}
