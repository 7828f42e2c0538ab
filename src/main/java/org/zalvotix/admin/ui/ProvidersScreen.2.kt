package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller

// Companies page: header, company-login line and the company lists (or the add list).
@Composable fun ProvidersScreen(c: Controller) {
    // Refresh stale provider data once when the page opens.
    LaunchedEffect(Unit) { c.providers.refreshStale() }
    // Read the secrets revision so the page recomposes when it changes.
    c.secretsRev
    val adding = CompaniesNav.adding
    Column(Modifier.fillMaxSize()) {
        Page {
            // Back first leaves the add list and only then leaves the page; the handler is
            // remembered per adding value, so it follows the current mode.
            Header(
                title = if (adding) "Add a company" else "Companies",
                subtitle = null,
                onBack = remember(adding, c) { { if (adding) CompaniesNav.adding = false else c.goBack() } },
                icon = if (adding) LpIcons.plus else LpIcons.cloud,
                headerContent = ProvidersScreenHeaderContent(adding)
            )
            // The weight gives this column the height left under the header, so the lists scroll
            // while the header stays put.
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Held logins while company keys are held; otherwise the LibreVault line.
                if (c.companyKeys.holding) HeldLoginsLine(c) else LibreVaultLine(c, "company logins")
                // The linked, found and all lists show only outside add mode, in that order.
                if (!adding) {
                    LinkedCompanies(c)
                    FoundCompanies(c)
                    AllCompanies(c)
                } else {
                    AddCompanyList(c)
                }
            }
        }
    }
}
