/*
 * Renders a setup step's card body from a ConnectStep: an optional link chip, a settings
 * checklist, and, for one provider's address step, a copy row and public-address lookup button.
 * The caller owns the address text and busy flag, so the async lookup updates the UI by writing to
 * those states.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.provider.ConnectStep

@Composable
private fun WhatYouNeedCardBody(
    st: ConnectStep,
    c: Controller,
    id: String,
    clip: ClipboardManager,
    ipState: MutableState<String>,
    ipBusyState: MutableState<Boolean>,
) {
    // Delegated vars read and write the caller's states, so changes here trigger recomposition
    // there.
    var ip by ipState
    var ipBusy by ipBusyState

    if (st.url != null) {
        ActionChip(st.urlLabel, LpIcons.external) { c.openUrl(st.url, true) }
    }

    if (st.settings.isNotEmpty()) {
        VSpace(6)
        // The settings call returns a content block, which is invoked with the panel's receiver.
        InsetPanel { ManagedChecklistSettingsContent(st, clip, c)(this) }
    }

    // Domain step: look up your public internet address.
    if (id == "namecheap" && st.title.contains("address", ignoreCase = true)) {
        InsetPanel { IpCopyRow(clip, c, ipState) }
        VSpace(6)
        PillButton(
            text = if (ipBusy) "Looking…" else "Show my internet address",
            icon = LpIcons.search,
            onClick = {
                if (!ipBusy) {
                    // Setting busy before launching makes further taps no-ops while the flag stays
                    // set.
                    ipBusy = true
                    // Runs on the controller's scope and reports results only through the two
                    // states.
                    c.scope.launch { lookUpPublicIp(c, ipState, ipBusyState) }
                }
            },
            modifier = Modifier,
            style = PillStyle.TONAL,
        )
    }
}
