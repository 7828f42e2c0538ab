/*
 * Renders the body of a managed-provider check row: a fixed description naming the provider, its
 * first step's title if there is one, then a wrapping row of link buttons that open the sign-up
 * and guide URLs through the controller.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.provider.ProviderInfo

/** Body of the managed-provider check row: a short description, the first step's title and sign-up / guide links. */
internal class ManagedChecklistColumnContent(
    private val info: ProviderInfo,
    private val controller: Controller,
) {
    @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
    @Composable operator fun invoke(columnScope: ColumnScope) {
    Brief("${info.name} is a free, non-profit DNS company. You make an account once and " +
        "every domain can use it.", style = MaterialTheme.typography.bodyMedium, color = Lp.muted)
    VSpace(8)
    // Only the first step's title is shown; with no steps, both the title and its 6 dp gap are
    // skipped.
    info.steps.firstOrNull()?.let {
        Text(it.title, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        VSpace(6)
    }
    androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each link button appears only when its URL is non-null, so with neither URL the flow row
        // stays empty.
        info.signUpUrl?.let {
            PillButton("Make a free account", LpIcons.external,
                { controller.openUrl(it, app = true) }, Modifier, style = PillStyle.TONAL)
        }
        info.guideUrl?.let {
            ActionChip("${info.name}'s own guide", LpIcons.external,
                { controller.openUrl(it, app = true) })
        }
    }
    }
}
