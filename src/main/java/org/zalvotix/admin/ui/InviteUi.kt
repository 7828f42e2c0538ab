package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.PairPhase

/**
 * Accept an invite in the app: opens a sheet with a QR scan button (where available) and a link
 * field that pre-fills from the scan.
 */
@Composable
fun InviteButton(c: Controller, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    PillButton(
        "I have an invite",
        LpIcons.qr,
        {
            // Clears the previous join's phase, message and steps so a new sheet opens on the
            // entry form.
            c.pair.reset()
            open = true
        },
        modifier,
        PillStyle.OUTLINED,
    )
    // The sheet and its remembered text exist only while open; closing discards both.
    if (open) InviteSheet(c, close = { open = false })
}

/**
 * Text-link form of the invite opener. Opens the same scan + paste sheet on tap.
 */
@Composable
fun InviteLink(c: Controller, modifier: Modifier = Modifier, label: String = "I have an invite") {
    var open by remember { mutableStateOf(false) }
    Text(
        label,
        modifier
            .heightIn(min = maxOf(44.dp, minTouch))
            .wrapContentHeight(Alignment.CenterVertically)
            .clickable(
                role = Role.Button,
                onClick = {
                    c.pair.reset()
                    open = true
                },
            )
            .padding(horizontal = 12.dp),
        Lp.cyan,
        style = MaterialTheme.typography.bodyMedium,
    )
    if (open) InviteSheet(c, close = { open = false })
}

/**
 * The accept flow: while it works or after it failed it shows the join's steps, so a wait or a
 * wrong link never looks stuck. [initial] pre-fills and starts the join on arrival.
 */
@Composable
fun InviteSheet(c: Controller, initial: String = "", close: () -> Unit) {
    var text by remember { mutableStateOf(initial) }
    // Keyed on Unit, this runs once when the sheet enters composition, so a pre-filled link starts
    // one join, not one per recomposition. A blank initial starts nothing.
    LaunchedEffect(Unit) { if (initial.isNotBlank()) c.pair.accept(initial) }
    val p = c.pair
    val working = p.phase == PairPhase.WORKING
    // Closing is ignored while a join works, so the sheet cannot be dismissed mid-join.
    LpSheet(
        title = "I have an invite",
        sub = "Scan the QR code or paste the link",
        onClose = { if (!working) close() },
        icon = LpIcons.qr,
        content = {
            when {
                p.phase == PairPhase.DONE -> {
                    SuccessBox(p.message.ifBlank { "You are signed in." })
                    // Reset before closing so the next opening starts from the entry form, not
                    // this success.
                    PillButton("Done", LpIcons.check, { p.reset(); close() }, Modifier.fillMaxWidth(),
                        PillStyle.FILLED)
                }
                // Once a step has run the join's progress shows while it works or after it failed;
                // the entry form is hidden only while a started join is still working.
                else -> {
                    // A step index below zero means no step has run yet, so a join that is still
                    // starting keeps the entry form rather than an empty progress list.
                    val stepping = p.steps.at >= 0 &&
                        (working || p.phase == PairPhase.FAILED)
                    if (stepping) JoinProgress(c)
                    // The form hides only while a started join works; it comes back after a
                    // failure so the link can be edited and retried.
                    if (!working || !stepping) {
                        EntryBox() {
                            Text("The first step reads the layout of the server named in the link.")
                        }
                        // Scanning is offered only where a QR scanner is available.
                        if (c.p.qr.available) PillButton("Scan the QR code", LpIcons.qr,
                                { c.scanQr { v -> if (v != null) { text = v; c.pair.accept(v) } } },
                                Modifier.fillMaxWidth(), PillStyle.FILLED, busy = working)
                        // Trimmed on every edit, so pasted surrounding whitespace never reaches
                        // accept.
                        LpField("Invite link", text, { text = it.trim() })
                        // The message shows only when the progress list does not, so the two never
                        // show together.
                        if (p.message.isNotBlank() && !stepping) {
                            if (p.phase == PairPhase.FAILED) NoteLine(p.message, Lp.red,
                                LpIcons.warn, advice = p.advice())
                            else NoteLine(p.message, Lp.cyan, LpIcons.infoCircle)
                        }
                        PillButton(
                            when {
                                working -> "Setting up…"
                                p.phase == PairPhase.FAILED -> "Try again"
                                else -> "Join"
                            }, LpIcons.arrowRight, { c.pair.accept(text) }, Modifier.fillMaxWidth(),
                            if (c.p.qr.available) PillStyle.TONAL else PillStyle.FILLED,
                            enabled = text.isNotBlank(), busy = working,
                        )
                    }
                }
            }
        },
    )
}
