package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.provider.ProviderInfo

/**
 * The step list of a provider's connect card: its steps in order, then
 * the links to the provider's own pages.
 */
class ProviderConnectCardContent(
    private val info: ProviderInfo,
    private val controller: Controller,
    private val clip: ClipboardManager,
) {

    @Composable
    operator fun invoke(lpCard: ColumnScope) {
        CardTitle(
            LpIcons.key,
            if (info.fields.isEmpty()) "How to add it" else "Get your key",
            "${info.steps.size} steps",
        ) { ProviderIntroContent(info).invoke() }
        info.steps.forEachIndexed { i, step ->
            VSpace(12)
            NumberedStep(
                number = (i + 1).toString(),
                title = step.title,
                detail = step.detail.ifBlank { null },
            ) { ConnectStepContent(step, controller, clip).invoke() }
        }
        // The in-app button shows only for providers with a guided page; the external guide link
        // below is independent of it.
        if (info.guided != null) {
            VSpace(14)
            PillButton(
                "Open ${info.name} here",
                LpIcons.external,
                { controller.openGuidedPage(info) },
                fill = Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY,
            )
        }
        info.guideUrl?.let { u ->
            VSpace(14)
            ActionChip("${info.name}'s own guide", LpIcons.external, { controller.openUrl(u, true) })
        }
    }

}
