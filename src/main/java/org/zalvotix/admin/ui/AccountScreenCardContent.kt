package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
    private val idState: MutableState<String>,
) : Function3<ColumnScope, Composer, Int, Unit> {

    /**invoke stacks the name field, the endpoint chips, a note once codes are stored,
     * fields for the three codes, the save and check buttons, and the check results
     * when there are any. */
    @Composable
    override fun invoke(lpCard: ColumnScope, composer: Composer, changed: Int) {
        if (changed and 17 == 16 && composer.skipping) { composer.skipToGroupEnd(); return }
        if (isTraceInProgress()) {
            traceEventStart(1355949839, changed, -1, "org.zalvotix.admin.ui.AccountScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AccountScreen.kt:66)")
        }
        CardTitle(LpIcons.cloud, "The account", null, null, null, composer, 0x36, 0x1c)

        VSpace(12, composer, 0x6)
        composer.startReplaceableGroup(1363547652)
        // Names are cut to 40 characters, so pasting 50 keeps the first 40. The key is constant
        // because the lambda reads nameState only when it runs.
        val onName = composer.cache(false) { { value: String -> nameState.value = value.take(40) } }
        composer.endReplaceableGroup()
        LpField("Name", nameState.value, onName, null, false, null, false, 0, false, null, null, null, null, null, null, composer, 0x186, 0x0, 0x7ff8)

        VSpace(10, composer, 0x6)
        // One chip per known endpoint; the chosen one is marked as selected.
        FlowRow(Modifier, Arrangement.spacedBy(8.dp), Arrangement.Top, Int.MAX_VALUE, { _: FlowRowScope, rowComposer: Composer, _: Int ->
            rowComposer.startReplaceableGroup(1571792751)
            for (e in Ovh.endpoints) {
                // Locale.ROOT keeps the chip label the same on every device language, for example
                // for a Turkish locale.
                val label = e.uppercase(Locale.ROOT)
                val selected = endpointState.value == e
                rowComposer.startReplaceableGroup(1571795261)
                // Keyed on the endpoint so each chip's handler is rebuilt only when its own
                // endpoint changes.
                val onPick = rowComposer.cache(rowComposer.changed(e)) { { endpointState.value = e } }
                rowComposer.endReplaceableGroup()
                ChoiceChip(label, LpIcons.globe, selected, onPick, null, null, null, rowComposer, 48, 112)
            }
            rowComposer.endReplaceableGroup()
        }, composer, 48)

        VSpace(12, composer, 0x6)
        // With codes already stored, tell the user that new ones only replace them.
        composer.startReplaceableGroup(1363558429)
        // The surrounding group keeps the slots after it in place whether or not the note is
        // shown.
        if (have) {
            NoteLine("Codes are saved in your secret store. Paste new ones only to replace them.", Lp.green, LpIcons.checkCircle, null, composer, 390, 8)

            VSpace(10, composer, 6)
        }
        composer.endReplaceableGroup()

        composer.startReplaceableGroup(1363564537)
        // Codes are kept exactly as typed, with no trimming or length check here.
        val onAk = composer.cache(false) { { code: String -> akState.value = code } }
        composer.endReplaceableGroup()
        LpField("Application key", akState.value, onAk, null, true, "16 characters", false, 0, false, null, null, null, null, null, null, composer, 221574, 0, 32712)

        VSpace(10, composer, 0x6)
        composer.startReplaceableGroup(1363569277)
        val onSecret = composer.cache(false) { { code: String -> secretState.value = code } }
        composer.endReplaceableGroup()
        LpField("Application secret", secretState.value, onSecret, null, true, "32 characters", false, 0, false, null, null, null, null, null, null, composer, 221574, 0, 32712)

        VSpace(10, composer, 0x6)
        composer.startReplaceableGroup(1363573817)
        val onCk = composer.cache(false) { { code: String -> ckState.value = code } }
        composer.endReplaceableGroup()
        LpField("Consumer key", ckState.value, onCk, null, true, "32 characters", false, 0, false, null, null, null, null, null, null, composer, 221574, 0, 32712)

        VSpace(14, composer, 0x6)
        composer.startReplaceableGroup(1363578453)
        // Keyed on controller and have because the lambda captures them as plain values; without
        // the key a change in either would leave the button using the old ones. The state holders
        // are read when the lambda runs, so they need no key.
        val onSave = composer.cache(composer.changedInstance(controller) or composer.changed(have)) {
            { if (saveAccountScreen(controller, have, nameState, akState, secretState, ckState, idState, endpointState) != null) { controller.say("Saved.") } }
        }
        composer.endReplaceableGroup()
        PillButton("Save", LpIcons.check, onSave, Modifier.fillMaxWidth(), PillStyle.FILLED, false, false, null, false, null, composer, 0x6c36, 0x3e0)

        VSpace(8, composer, 0x6)
        // Saves first when something was entered, else checks the stored account.
        composer.startReplaceableGroup(1363585105)
        // Also keyed on existing, since the lambda falls back to it.
        val onCheck = composer.cache(composer.changedInstance(controller) or composer.changed(have) or composer.changed(existing)) {
            { var account = saveAccountScreen(controller, have, nameState, akState, secretState, ckState, idState, endpointState); if (account == null) { account = existing }; if (account != null) { controller.checkAccount(account) } }
        }
        composer.endReplaceableGroup()
        PillButton(if (controller.checking) "Checking…" else "Check", LpIcons.activity, onCheck, Modifier.fillMaxWidth(), PillStyle.OUTLINED, false, false, null, controller.checking, null, composer, 0x6c30, 0x2e0)

        // The results panel and its spacing appear only once there is at least one result.
        if (controller.checkResults.isNotEmpty()) {
            VSpace(12, composer, 0x6)
            InsetPanel(composableLambda(composer, -415215495, true, AccountScreenInsetContent(controller)), composer, 0x6)
        }
        // Closes the trace section opened at the start when tracing is on.
        if (isTraceInProgress()) { traceEventEnd() }
    }
}
