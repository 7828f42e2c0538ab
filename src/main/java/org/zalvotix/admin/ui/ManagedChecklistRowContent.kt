/*
 * Renders a managed provider's checklist: each connect step after the first, then the token entry.
 * Each step gets a number, its detail, an optional link chip and a panel of copyable settings. If
 * the controller reports no secret store, a vault line replaces the token field. Otherwise the
 * token goes into the provider draft, and the connect button runs checkAndSave and then asks the
 * plans to keep checking the domain. A failed check shows the draft's message below the button.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainPlans
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.provider.ConnectStep
import org.zalvotix.admin.provider.ProviderInfo

/** Lists the managed provider's connect steps after the first, then the API token entry. */
@Composable
internal fun ColumnScope.ManagedChecklistRowContent(
    controller: Controller,
    info: ProviderInfo,
    domain: String,
    plans: DomainPlans,
    clipboard: ClipboardManager,
) {
    val vaultReady = controller.secretsAvailable
    // drop(1) skips the first step, and index + 1 restarts the count, so the second step is shown
    // as "1.".
    info.steps.drop(1).forEachIndexed { index, st ->
        Text("${index + 1}. ${st.title}", style = MaterialTheme.typography.bodyMedium)
        if (st.detail.isNotBlank()) {
            Text(st.detail, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
        }
        st.url?.let {
            VSpace(4)
            ActionChip(st.urlLabel, LpIcons.external) { controller.openUrl(it, true) }
        }
        if (st.settings.isNotEmpty()) {
            VSpace(6)
            InsetPanel {
                ManagedChecklistSettings(st, clipboard, controller)
            }
        }
        VSpace(8)
    }
    if (!vaultReady) {
        LibreVaultLine(controller, "token")
    } else {
        // Token entry; the saved value is never shown again.
        val ph = controller.providers
        LpField("", ph.draft["token"] ?: "", {
            ph.draft["token"] = it
        }, secret = true, placeholder = "API token: paste it here")
        VSpace(8)
        // While the draft is CHECKING, the label changes and the button is disabled, so it cannot
        // start another check.
        val busy = ph.phase == DraftPhase.CHECKING
        // The button is enabled only when not busy and the draft token is non-blank; a missing key
        // gives null, and null == true is false.
        PillButton(
            if (busy) "Checking…" else "Connect and add $domain",
            LpIcons.link,
            {
                ph.checkAndSave(info.id)
                // This runs in the same click, right after checkAndSave is called, and does not
                // wait on its result.
                plans.keepChecking(domain)
            },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.FILLED,
            enabled = !busy && ph.draft["token"]?.isNotBlank() == true
        )
        if (ph.phase == DraftPhase.FAILED && ph.message.isNotBlank()) {
            VSpace(8)
            NoteLine(ph.message, Lp.red, LpIcons.warn)
        }
    }
    VSpace(6)
    Text("Nothing is shown again once it is saved.", style = MaterialTheme.typography.bodySmall, color = Lp.faint)
}

/** Shows a step's settings as copyable rows. */
@Composable
private fun ColumnScope.ManagedChecklistSettings(
    step: ConnectStep,
    clipboard: ClipboardManager,
    controller: Controller,
) {
    step.settings.forEachIndexed { idx, p ->
        val copy = {
            clipboard.setText(AnnotatedString(p.second))
            controller.say("Copied.")
        }
        Field(p.first, p.second, copy)
        // Adds space only between rows, not after the last one.
        if (idx != step.settings.lastIndex) VSpace(10)
    }
}
