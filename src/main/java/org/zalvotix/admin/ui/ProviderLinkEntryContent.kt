/*
 * Draws one step of a numbered connect guide as a row with a mark, text and an optional button,
 * followed by any settings the user can copy. The address flag decides the whole layout. Address
 * rows show the IP, or a placeholder, and offer Copy or a lookup. Other rows show the title and
 * detail and open step.url. Every copy or open action writes true into ticked under this step's
 * index, which is state the caller owns. The lookup runs through findProviderLinkIp, which hands
 * findIp the current value of ipBusy and a setter that writes it back.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ProviderHub
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.ConnectStep

/**
 * What one connect step shows: its mark and title, a button (open the provider's page, or copy or
 * look up the address) and the values to copy, if the step has any.
 */
@Composable
internal fun ColumnScope.StepEntryContent(
    step: ConnectStep,
    index: Int,
    done: Boolean,
    address: Boolean,
    ip: String,
    clipboard: ClipboardManager,
    ticked: SnapshotStateMap<Int, Boolean>,
    controller: Controller,
    ipBusy: MutableState<Boolean>,
    viaIp: String?,
    hub: ProviderHub,
    via: Server?,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Displayed numbers are 1-based, so index 0 shows as 1, but keys in ticked stay 0-based.
        StepMark(index + 1, done)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text whatever width the mark and button leave, so long text cannot
        // push the button out of the row.
        Column(Modifier.weight(1f)) {
            if (address) {
                // The relay's name is used only when both via and viaIp are present; otherwise the
                // step's own title is shown.
                val title = if (via != null && viaIp != null) "${via.name}'s address (it makes the requests)"
                else step.title
                Text(title, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
                // A blank ip reads "Looking…" while ipBusy is true and "Not found yet" otherwise,
                // and a long value is cut to one line with an ellipsis.
                Text(
                    ip.ifBlank { if (ipBusy.value) "Looking…" else "Not found yet" },
                    color = Lp.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            } else {
                Text(
                    step.title,
                    style = MaterialTheme.typography.bodyMedium.copy(color = Lp.ink, fontWeight = FontWeight.SemiBold),
                )
                // A blank detail adds no extra line.
                if (step.detail.isNotBlank()) {
                    Text(step.detail, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
                }
            }
        }

        if (address) {
            Spacer(Modifier.width(8.dp))
            // Copy appears only once an address is known; until then the same slot offers the
            // lookup.
            if (ip.isNotBlank()) {
                PillButton("Copy", LpIcons.copy, onClick = {
                    clipboard.setText(AnnotatedString(ip))
                    ticked[index] = true
                    controller.say("Copied.")
                }, Modifier, PillStyle.PRIMARY, compact = true)
            } else {
                // ipBusy.value drives both this button's busy label and the placeholder text
                // above.
                PillButton(
                    "Find my address", LpIcons.search, onClick = { findProviderLinkIp(viaIp, hub, controller, ipBusy) },
                    Modifier, PillStyle.PRIMARY, compact = true,
                    busy = ipBusy.value, busyLabel = "Looking…",
                )
            }
        } else if (step.url != null) {
            // Non-address steps get a button only when they carry a url, labelled with step.chip;
            // opening the page counts as doing the step.
            Spacer(Modifier.width(8.dp))
            PillButton(step.chip, LpIcons.external, onClick = {
                controller.openUrl(step.url, false)
                ticked[index] = true
            }, Modifier, PillStyle.PRIMARY, compact = true)
        }
    }

    // Settings go under the row, and the Column is skipped entirely when there are none.
    if (step.settings.isNotEmpty()) {
        Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Clicking a line copies only the value v, not its key, and ticks this step.
            for ((k, v) in step.settings) SettingLine(k, v) {
                clipboard.setText(AnnotatedString(v))
                ticked[index] = true
                controller.say("Copied.")
            }
        }
    }
}

/** Finds the address to allow (see [findIp]), with [busy] as the lookup's working state. */
private fun findProviderLinkIp(viaIp: String?, hub: ProviderHub, c: Controller, busy: MutableState<Boolean>) =
    findIp(viaIp, hub, c, busy.value) { busy.value = it }
