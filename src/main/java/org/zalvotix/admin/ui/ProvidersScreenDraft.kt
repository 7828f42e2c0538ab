// Still out of the build: the project's manual-mode paste field of the Hetzner sign-in page. It reads
// HetznerTokenFlow.input, inputHint and masked, which the flow does not have, and nothing fills or reads
// such a field (the token is pasted on the connect screen after hz.pasteInstead()); writing them would
// give the flow a text state with no behaviour behind it. ProvidersScreen.kt shows the flow's own
// manualSteps in its place. ProviderCard and jobIcon went back to ProvidersScreen.kt.
// Kept out of the build; see the README.
package org.zalvotix.admin.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import org.zalvotix.admin.hetzner.HetznerTokenFlow

/**
 * Paste-back of the token in manual mode.
 */
@Composable
private fun HetznerSignInPagePasteField(flow: HetznerTokenFlow) {
    // remember keeps one interaction source across recompositions, so interaction state is not
    // reset on each redraw.
    val interaction = remember { MutableInteractionSource() }
    // canFocus = false keeps this field out of focus traversal, so it never takes keyboard focus.
    // Its text comes only through flow.input.
    org.zalvotix.admin.ui.TextField(
        state = flow.input,
        modifier = Modifier
            .fillMaxWidth()
            .height(Row.HEIGHT)
            .focusProperties { canFocus = false },
        interactionSource = interaction,
        hint = flow.inputHint,
        masked = flow.masked,
        width = Modifier.fillMaxWidth(),
    )
}
