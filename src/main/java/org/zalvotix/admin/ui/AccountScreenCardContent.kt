package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.ovh.Ovh

/**AccountScreenCardContent carries the account form inside the card.*/
internal class AccountScreenCardContent(
    private val have: Boolean,
    private val controller: Controller,
    private val existing: ProviderAccount?,
    private val nameState: MutableState<String>,
    private val endpointState: MutableState<String>,
    private val akState: MutableState<String>,
    private val secretState: MutableState<String>,
    private val ckState: MutableState<String>,
    private val idState: MutableState<String?>,
) {

    /**invoke stacks the name field, the endpoint chips, a note once codes are stored,
     * fields for the three codes, the save and check buttons, and the check results
     * when there are any. */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(lpCard: ColumnScope) {
        CardTitle(LpIcons.cloud, "The account", null)

        VSpace(12)
        // Names are cut to 40 characters, so pasting 50 keeps the first 40. The key is constant
        // because the lambda reads nameState only when it runs.
        val onName = remember { { value: String -> nameState.value = value.take(40) } }
        LpField("Name", nameState.value, onName)

        VSpace(10)
        // One chip per known endpoint; the chosen one is marked as selected.
        FlowRow(Modifier, Arrangement.spacedBy(8.dp), Arrangement.Top) {
            for (e in Ovh.endpoints) {
                // Locale.ROOT keeps the chip label the same on every device language, for example
                // for a Turkish locale.
                val label = e.uppercase(Locale.ROOT)
                val selected = endpointState.value == e
                // Keyed on the endpoint so each chip's handler is rebuilt only when its own
                // endpoint changes.
                val onPick = remember(e) { { endpointState.value = e } }
                ChoiceChip(label, LpIcons.globe, selected, onPick)
            }
        }

        VSpace(12)
        // With codes already stored, tell the user that new ones only replace them.
        if (have) {
            NoteLine("Codes are saved in your secret store. Paste new ones only to replace them.", Lp.green, LpIcons.checkCircle)

            VSpace(10)
        }

        // Codes are kept exactly as typed, with no trimming or length check here.
        val onAk = remember { { code: String -> akState.value = code } }
        LpField("Application key", akState.value, onAk, secret = true, placeholder = "16 characters")

        VSpace(10)
        val onSecret = remember { { code: String -> secretState.value = code } }
        LpField("Application secret", secretState.value, onSecret, secret = true, placeholder = "32 characters")

        VSpace(10)
        val onCk = remember { { code: String -> ckState.value = code } }
        LpField("Consumer key", ckState.value, onCk, secret = true, placeholder = "32 characters")

        VSpace(14)
        // Keyed on controller and have because the lambda captures them as plain values; without
        // the key a change in either would leave the button using the old ones. The state holders
        // are read when the lambda runs, so they need no key.
        val onSave = remember(controller, have) {
            { if (save(controller, have, nameState, akState, secretState, ckState, idState, endpointState) != null) { controller.say("Saved.") } }
        }
        PillButton("Save", LpIcons.check, onSave, Modifier.fillMaxWidth(), PillStyle.FILLED)

        VSpace(8)
        // Saves first when something was entered, else checks the stored account.
        // Also keyed on existing, since the lambda falls back to it.
        val onCheck = remember(controller, have, existing) {
            { var account = save(controller, have, nameState, akState, secretState, ckState, idState, endpointState); if (account == null) { account = existing }; if (account != null) { controller.checkAccount(account) } }
        }
        PillButton(if (controller.checking) "Checking…" else "Check", LpIcons.activity, onCheck, Modifier.fillMaxWidth(), PillStyle.OUTLINED, busy = controller.checking)

        // The results panel and its spacing appear only once there is at least one result.
        if (controller.checkResults.isNotEmpty()) {
            VSpace(12)
            InsetPanel { AccountScreenInsetContent(controller) }
        }
    }
}

/** The check results: one line per server, its name and what OVH answered. */
@Composable
private fun AccountScreenInsetContent(controller: Controller) {
    for ((id, result) in controller.checkResults) {
        val name = controller.servers.firstOrNull { it.id == id }?.name ?: id
        androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            androidx.compose.material3.Text(name, Modifier.weight(1f), color = Lp.ink,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
            androidx.compose.material3.Text(result, color = if (result == "OK") Lp.green else Lp.amber,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
        }
    }
}
