/*
 * Builds the body of a provider's connect card in Compose. ProviderConnectCardContent shows the
 * connected or failed state: a title and message chosen from st.conn, an optional account-name
 * field that writes every edit through hub.rename, and a button row. Its "Use a new key" button
 * sets the shared replacing flag and returns hub to DraftPhase.EDITING.
 * ProviderConnectStepsContent lists info.steps numbered from 1, each followed by
 * ConnectStepContent, then an optional guided-page button and guide link. Its title carries
 * ProviderIntroContent's info button.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.ConnState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.app.ProviderHub
import org.zalvotix.admin.app.ProviderState
import org.zalvotix.admin.provider.ProviderInfo
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.platform.ClipboardManager

/** Connected and failed both show here. Failure details stay on this screen,
 *  with the normal button row as the recovery path. */
private class ProviderConnectCardContent(
    private val st: ProviderState,
    private val info: ProviderInfo,
    private val word: String,
    private val tint: Color,
    private val id: String,
    private val c: Controller,
    private val hub: ProviderHub,
    private val replacing: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        // Icon and title both test only for FAILED, so every other conn value shows the connected
        // wording.
        CardTitle(
            if (st.conn == ConnState.FAILED) LpIcons.alert else LpIcons.checkCircle,
            if (st.conn == ConnState.FAILED) "${info.name} has a problem" else "Connected to ${info.name}",
            word,
        )
        VSpace(10)
        Text(st.message, color = tint, style = MaterialTheme.typography.bodyMedium)
        VSpace(12)
        // The name field appears when the id contains '#' or a label is already stored; an id
        // without '#' and with no stored label shows no field.
        if (id.contains('#') || c.settings.providerLabels[id] != null) {
            // Keying remember on id reloads the stored label when the card switches to another id,
            // and orEmpty starts the field at "" when nothing is stored.
            var label by remember(id) { mutableStateOf(c.settings.providerLabels[id].orEmpty()) }
            // Each keystroke updates the local label and calls hub.rename at once, so there is no
            // separate save step.
            LpField(
                "Name for this account",
                label,
                { label = it; hub.rename(id, it) },
                placeholder = "For example Work or Personal",
            )
            VSpace(12)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only verifiable providers get "Check again"; without it, "Use a new key" is the only
            // weighted child and fills the row.
            if (info.verifiable) {
                PillButton(
                    "Check again",
                    LpIcons.refresh,
                    { hub.refreshStale(true) },
                    Modifier.weight(1f),
                    PillStyle.TONAL,
                )
            }
            PillButton(
                "Use a new key",
                LpIcons.key,
                {
                    // The shared replacing flag is raised, the draft phase is set back to EDITING,
                    // and the hub's message is cleared, so editing starts with no message text.
                    replacing.value = true
                    hub.phase = DraftPhase.EDITING
                    hub.message = ""
                },
                Modifier.weight(1f),
                PillStyle.OUTLINED,
            )
        }
    }
}

/**
 * The step list of a provider's connect card: its steps in order, then
 * the links to the provider's own pages.
 */
class ProviderConnectStepsContent(
    private val info: ProviderInfo,
    private val controller: Controller,
    private val clip: ClipboardManager,
) {

    @Composable
    operator fun invoke(lpCard: ColumnScope) {
        // A provider with no fields gets "How to add it", otherwise "Get your key"; the badge
        // counts steps, and the trailing lambda places the intro info button.
        CardTitle(
            LpIcons.key,
            if (info.fields.isEmpty()) "How to add it" else "Get your key",
            "${info.steps.size} steps",
        ) { ProviderIntroContent(info).invoke() }
        info.steps.forEachIndexed { i, step ->
            VSpace(12)
            // Numbers run from i + 1, so the first step shows "1"; a blank detail becomes a null
            // body.
            NumberedStep(
                number = (i + 1).toString(),
                title = step.title,
                body = step.detail.ifBlank { null },
            ) { ConnectStepContent(step, controller, clip).invoke() }
        }
        // The guided-page button is drawn only when info.guided is non-null, and the page is
        // opened through the controller.
        if (info.guided != null) {
            VSpace(14)
            PillButton(
                "Open ${info.name} here",
                LpIcons.external,
                { controller.openGuidedPage(info) },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY,
            )
        }
        info.guideUrl?.let { u ->
            VSpace(14)
            ActionChip("${info.name}'s own guide", LpIcons.external, { controller.openUrl(u, true) })
        }
    }

}

/** The info button beside the steps: what the company is and how private it is. */
private class ProviderIntroContent(private val info: ProviderInfo) {
    @Composable
    operator fun invoke() {
        // about wins over tagline; a blank privacy and a null caveat are dropped. For example,
        // about null, tagline "A", privacy "" and caveat "B" give "A\n\nB".
        InfoButton(info.name, listOfNotNull(info.about ?: info.tagline, info.privacy.ifBlank { null }, info.caveat)
            .joinToString("\n\n"))
    }
}
