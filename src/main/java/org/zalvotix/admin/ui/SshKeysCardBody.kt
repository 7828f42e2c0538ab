/*
 * Draws the body of a card that lists a server's SSH keys: a title with an Add action, then one
 * spaced column of optional sections. Everything shown comes in through the constructor. The
 * MutableState holders adding, error, removingAll and picked are shared with the caller, so most
 * clicks here only set one of them and leave the follow-up to whoever reads it. Two buttons do
 * start work themselves on the controller's coroutine scope: giveKey enrols this device, and
 * RegenerateKeyAction makes a new server key. Each clears error first and shows its own busy flag
 * while it runs.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.ServerKeyFacts
import org.zalvotix.admin.model.Server

/** The SSH keys card's body: its title, this device's own-key offer, the unneeded keys and the key rows. */
internal class SshKeysCardBody(
    private val subtitle: String,
    private val c: Controller,
    private val s: Server,
    private val adding: MutableState<Boolean>,
    private val noKeyOfItsOwn: Boolean,
    private val notNeeded: List<KeyLine>,
    private val lines: List<KeyLine>,
    private val facts: ServerKeyFacts?,
    private val failed: Boolean,
    private val error: MutableState<String?>,
    private val removingAll: MutableState<Boolean>,
    private val picked: MutableState<KeyLine?>,
) {
    @Composable
    operator fun invoke(LpCard: ColumnScope) {
        CardTitle(LpIcons.key, "Keys that can log in", subtitle) {
            SshKeysCardContent(c, s, adding)
        }
        androidx.compose.foundation.layout.Column(
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(Spacing.rowGap),
        ) {
            // spacedBy adds rowGap after this spacer, so the title-to-first-section gap totals
            // Dim.headerGap. For example, headerGap 16dp and rowGap 8dp give an 8dp spacer plus an
            // 8dp gap.
            androidx.compose.foundation.layout.Spacer(
                Modifier.height(Dim.headerGap - Spacing.rowGap),
            )
            // This device has no key of its own yet: a dashed box offers to give it one.
            if (noKeyOfItsOwn) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .drawBehind {
                            // drawBehind sits before padding, so the dashed outline traces the
                            // full box rather than the padded content. The dash pattern is 8
                            // pixels on and 8 off, in pixels rather than dp.
                            drawRoundRect(
                                color = Color.White.copy(alpha = 0.35f),
                                cornerRadius = CornerRadius(14.dp.toPx()),
                                style = Stroke(
                                    width = 1.5.dp.toPx(),
                                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f)),
                                ),
                            )
                        }
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    androidx.compose.foundation.layout.Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The phone icon is used only when the device kind is exactly "android";
                        // any other kind string gets the monitor.
                        IconBadge(
                            if (c.p.device.kind == "android") LpIcons.phone else LpIcons.monitor,
                            Lp.cyan,
                            40.dp,
                        )
                        androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
                        Column {
                            Text(
                                "This ${here(c)}",
                                style = MaterialTheme.typography.bodyLarge.copy(
                                    color = Lp.strong,
                                    fontWeight = FontWeight.SemiBold,
                                ),
                            )
                            Text(
                                "No key of its own yet",
                                color = Lp.faint,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // The flag is remembered inside the if block, so it is dropped and starts
                    // again at false whenever noKeyOfItsOwn turns false and later true.
                    val giving = remember { mutableStateOf(false) }
                    PillButton(
                        if (giving.value) "Working…" else "Give this ${here(c)} its own key",
                        LpIcons.key,
                        {
                            // Setting the flag before launching disables the button on the next
                            // recomposition, which keeps a second tap from starting another
                            // enrolment.
                            giving.value = true
                            // Clearing error before the attempt stops a message from an earlier
                            // action from staying beside the new one.
                            error.value = null
                            c.scope.launch {
                                giveKey(c, s, error)
                                // This runs after giveKey returns, whatever it wrote to error, so
                                // the label goes back to the offer either way.
                                giving.value = false
                            }
                        },
                        Modifier.fillMaxWidth(),
                        PillStyle.POSITIVE,
                        !giving.value,
                    )
                }
            }
            if (notNeeded.isNotEmpty()) {
                EntryBox() {
                    androidx.compose.foundation.layout.Column {
                        Text(
                            "${notNeeded.size} keys cleared the last hour",
                            color = Lp.strong,
                            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                        )
                        androidx.compose.material3.Text(
                            "Nothing held it open, so nothing needs it. They have been logging in once and nothing left behind since. Clear them to free the space.",
                            color = Lp.faint,
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The button only ever sets removingAll to true. While it stays true, the
                    // label reads "Clearing…" and the button is disabled.
                    val removing = removingAll.value
                    PillButton(
                        if (removing) "Clearing…" else "Clear them",
                        LpIcons.trash,
                        { removingAll.value = true },
                        Modifier.fillMaxWidth(),
                        enabled = !removing,
                    )
                }
            }
            // Tapping a row stores that exact KeyLine in picked. Only rows whose replace flag is
            // set also get the regenerate button under them.
            for (k in lines) {
                KeyRowBox(k, { picked.value = k })
                // The server's own key can be replaced: a new one is made and proved first.
                if (k.replace) {
                    // This remember has no key, so the flag belongs to the loop position rather
                    // than to a particular KeyLine.
                    val rolling = remember { mutableStateOf(false) }
                    PillButton(
                        if (rolling.value) "Working…" else "Regenerate the server's key",
                        LpIcons.refresh,
                        {
                            rolling.value = true
                            error.value = null
                            // rolling is passed to RegenerateKeyAction instead of being reset
                            // here, unlike giving above. This block itself never sets it back to
                            // false.
                            c.scope.launch { RegenerateKeyAction(c, s, error, rolling).invoke() }
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !rolling.value,
                    )
                }
            }
            // The empty message needs all three conditions. With facts still null, or with failed
            // true, an empty list shows nothing at all in this spot.
            if (lines.isEmpty() && facts != null && !failed) {
                EntryBox() {
                    Text(
                        "No public keys found yet",
                        color = Lp.faint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** The card title's action: opens the sheet that adds a key to [s]. */
@Composable
private fun SshKeysCardContent(c: Controller, s: Server, adding: MutableState<Boolean>) {
    // compact = true keeps the pill small enough for the title row. The click only sets adding to
    // true.
    PillButton("Add", LpIcons.plus, { adding.value = true }, Modifier, PillStyle.POSITIVE, compact = true)
}

/** Enrols this device on [s], so it gets a key of its own there; a failure lands in [error]. */
private suspend fun giveKey(c: Controller, s: Server, error: MutableState<String?>) {
    // Whatever enrolOne returns replaces error, so a null result leaves error null.
    error.value = c.enroll.enrolOne(s)
}
