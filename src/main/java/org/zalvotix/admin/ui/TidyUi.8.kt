package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * Shared update card layout: the caller supplies all text and the go callback, which the action
 * button runs when pressed.
 */
@Composable
private fun UpdateCard(c: Controller, s: Server, title: String, sub: String, info: String, action: String, go: () -> Unit) {
    LpCard {
        // The info text is shown in the title's trailing slot.
        CardTitle(LpIcons.Update, title, sub) { LpInfoBox("Info", info) }
        // Separates the title row from the action button by the standard header gap.
        Spacer(Modifier.height(Dim.HeaderGap))
        // Full-width POSITIVE button.
        PillButton(action, LpIcons.Update, go, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
    }
}
