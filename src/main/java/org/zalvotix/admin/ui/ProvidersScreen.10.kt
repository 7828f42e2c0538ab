package org.zalvotix.admin.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.hetzner.HetznerTokenFlow

/**
 * The Hetzner sign-in page: a status line (plus a paste fallback in manual
 * mode) above the login terminal session. Shows nothing while no flow runs.
 */
@Composable
private fun HetznerSignInPage(c: Controller) {
    val hz = c.hetznerKey
    // Later reads use this captured flow, but the header chip reads hz.flow again, so it follows
    // whichever flow is current.
    val flow = hz.flow ?: return
    Column(Modifier.fillMaxSize()) {
        Page {
            Header(
                "Hetzner", "Sign in. ${Brand.name} makes the token.",
                onBack = { hz.close() },
                trailing = {
                    HintChip(
                        if (hz.flow?.finished?.val_ == true)
                            "Enter = use the token · Paste = another" else "Esc cancel",
                        LpIcons.clock, mono = false,
                    )
                },
            )
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (flow.manual) {
                    // Manual mode: amber note, a paste box and a button to paste the token instead.
                    NoteLine(flow.status, Lp.amber, icon = LpIcons.warn)
                    EntryBox(accent = false) { HetznerSignInPagePasteField(flow) }
                    PillButton(
                        "Paste the token instead",
                        LpIcons.key,
                        onClick = { hz.pasteInstead() },
                        modifier = Modifier.fillMaxWidth(),
                        style = PillStyle.PRIMARY,
                    )
                } else {
                    // The common case: only the status line.
                    NoteLine(flow.status, Lp.cyan, icon = LpIcons.clock)
                }
            }
            // weight(1f) gives the terminal session all the height left under the header and
            // status lines. While no session exists the box stays empty but still holds that
            // space.
            Box(
                Modifier.weight(1f).fillMaxWidth().padding(top = 6.dp),
                Alignment.TopStart,
            ) {
                hz.session?.Content(Modifier.fillMaxSize(), c.settings.uiScale)
            }
        }
    }
}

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
