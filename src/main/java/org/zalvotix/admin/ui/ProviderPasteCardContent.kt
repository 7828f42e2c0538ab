/*
 * Renders the card where a provider's credential is pasted, checked and saved, with all progress
 * read from the shared hub. The value of hub.phase picks what follows the button: CHECKING makes
 * it busy with a progress note, OK shows the hub's message and a Done button, and FAILED shows the
 * message only if it is not blank. The Done action clears replacing and returns the phase to
 * EDITING before navigating away.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.app.ProviderHub
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.provider.ProviderInfo

/**
 * The paste card: a name for accounts whose id has a '#', the paste box,
 * and the check button; once saved, a Done button as well.
 */
class ProviderPasteCardContent(
    private val id: String,
    private val hub: ProviderHub,
    private val controller: Controller,
    private val info: ProviderInfo,
    private val replacing: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(lpCard: ColumnScope) {
        CardTitle(LpIcons.lock, "Paste it here", "Kept in LibreVault only")
        // The name is kept in the draft under the "__label" key, and the field shows empty when
        // that entry is absent.
        if (id.contains('#')) {
            VSpace(10)
            LpField("Name for this account", hub.draft["__label"].orEmpty(),
                { hub.draft["__label"] = it }, placeholder = "For example Work or Personal")
        }
        VSpace(10)
        ProviderPasteBox(controller, info, id)
        VSpace(14)
        // True only while CHECKING, so the button shows its busy label only then.
        val checking = hub.phase == DraftPhase.CHECKING
        // Only the wording depends on info.verifiable; either way a press calls hub.checkAndSave
        // with this id.
        PillButton(
            if (info.verifiable) "Check it works" else "Save in LibreVault",
            LpIcons.check,
            { hub.checkAndSave(id) },
            modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED,
            busy = checking, busyLabel = "Checking…",
        )
        when (hub.phase) {
            DraftPhase.CHECKING -> {
                VSpace(10)
                NoteLine("Asking ${info.name} one read-only question…", Lp.cyan, LpIcons.clock)
            }
            DraftPhase.OK -> {
                VSpace(10)
                NoteLine("${hub.message}. Saved in LibreVault.", Lp.green, LpIcons.checkCircle)
            }
            // A failure with a blank message adds neither a note nor its gap.
            DraftPhase.FAILED -> if (hub.message.isNotBlank()) {
                VSpace(10); NoteLine(hub.message, Lp.red, LpIcons.warn)
            }
            DraftPhase.EDITING -> {}
        }
        // Offered only for Hetzner Cloud, once its key is saved.
        if (hub.phase == DraftPhase.OK && info.id == "hetzner-cloud") {
            VSpace(10)
            PillButton("Hetzner Storage Box: set up backups", LpIcons.drive,
                { controller.storageBoxes.openBulk() },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
        }
        // Depends only on bulkOpen and not on the phase, so an opened sheet stays shown if the
        // phase later changes.
        if (controller.storageBoxes.bulkOpen) StorageBoxBulkSheet(controller)
        if (hub.phase == DraftPhase.OK) {
            VSpace(10)
            PillButton("Done", LpIcons.check, {
                // Reset before leaving so the sheet is back in editing.
                replacing.value = false
                hub.phase = DraftPhase.EDITING
                // During an install, go to the door list instead of back.
                if (controller.installer.active) controller.screen = Screen.Doors
                else controller.goBack()
            }, modifier = Modifier.fillMaxWidth(), style = PillStyle.TONAL)
        }
    }

}
