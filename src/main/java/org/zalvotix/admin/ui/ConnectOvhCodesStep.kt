/*
 * Draws the codes step of the OVH connect flow, reading and writing three code states and a typing
 * toggle that the caller owns and passes in. Pasted clipboard text goes through OvhCodes.parseAll,
 * and each code it finds overwrites the matching state. The typed fields write to those same
 * states, so both paths feed one set of values. A remembered CodeSet keeps only the values that
 * pass their format checks, and the entry boxes take their ticks from it. In READY or WAITING,
 * buttons ask the hub to start, reopen or cancel approval; in CONNECTED only a note is shown.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.OvhCodes
import org.zalvotix.admin.app.OvhHub
import org.zalvotix.admin.app.OvhState

/**
 * The codes step of the OVH connect guide: paste or type the three OVH codes, then approve them at OVH.
 */
internal class ConnectOvhCodesStep(
    private val state: OvhState,
    private val h: OvhHub,
    private val clip: ClipboardManager,
    private val ak: MutableState<String>,
    private val secret: MutableState<String>,
    private val ck: MutableState<String>,
    private val typing: MutableState<Boolean>,
) {
    /**
     * As a ColumnScope extension this can only be called from inside a Column's content, where its
     * rows and buttons stack vertically.
     */
    @Composable
    fun ColumnScope.Content() {
        // Reading the three values first gives remember its keys, so the CodeSet is rebuilt only
        // when one of them changes and is reused on other recompositions.
        val akVal = ak.value
        val secretVal = secret.value
        val ckVal = ck.value

        // Each code that is in a valid form; the ticks below read this.
        val got = remember(akVal, secretVal, ckVal) {
            OvhCodes.CodeSet(
                akVal.takeIf { OvhCodes.keyOk(it) },
                secretVal.takeIf { OvhCodes.secretOk(it) },
                ckVal.takeIf { OvhCodes.consumerOk(it) },
            )
        }

        // The connected state replaces every control below with one note, and a null connectedAs
        // falls back to a generic account name.
        if (state == OvhState.CONNECTED) {
            NoteLine("Connected as ${h.connectedAs ?: "your OVH account"}.", Lp.green, LpIcons.checkCircle)
        } else {
            // Each press reads the clipboard once, and missing text becomes an empty string. Only
            // the codes parseAll finds overwrite a field, so a partial paste keeps what the other
            // fields already hold. For example, a paste that holds only the secret leaves a typed
            // key in place.
            PillButton(
                if (h.busy) "Asking OVH\u2026" else "Paste",
                icon = LpIcons.copy,
                onClick = {
                    val text = clip.getText()?.text.orEmpty()
                    val codes = OvhCodes.parseAll(text)
                    codes.key?.let { ak.value = it }
                    codes.secret?.let { secret.value = it }
                    codes.consumer?.let { ck.value = it }
                    h.message = when {
                        // A complete paste clears any earlier message. Otherwise found, the count
                        // of codes recognised, picks the text: 0 gives the not-found message, and
                        // 2 gives "Found 2 of the 3 codes."
                        codes.complete -> ""
                        codes.found == 0 ->
                            "No OVH codes were found in what you copied. " +
                                "Copy all three codes from OVH's page and press Paste again."
                        else -> "Found ${codes.found} of the 3 codes. " +
                            "Copy the whole page's codes, or type the rest in."
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY,
                busy = h.busy,
            )

            VSpace(10)

            // The three credentials, each ticking itself off once it is usable.
            listOf(
                Triple("Application key", got.key != null, ak.value),
                Triple("Application secret", got.secret != null, secret.value),
                Triple("Consumer key", got.consumer != null, ck.value),
            ).forEach { (label, ok, value) ->
                EntryBox() {
                    // The tick comes from the checked value in got; the entry itself is only masked.
                    StepValueEntry(ok = ok, label = label, value = value)
                }
            }

            VSpace(8)
            // This note is text only and carries no action of its own.
            NoteLine(
                "Handed straight to LibreVault, then OVH is asked who you are. Nothing else to press.",
                Lp.cyan, LpIcons.lock,
            )

            // Toggle for typing the codes in by hand.
            VSpace(8)
            // The whole row is the click target. The rounded clip comes before clickable in the
            // chain, so the press feedback is cut to the row's corners.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .clickable { typing.value = !typing.value }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Type them in", color = Lp.cyan, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // The chevron follows typing.value, pointing up while the fields below are open
                // and down while they are hidden.
                Icon(
                    if (typing.value) LpIcons.chevronUp else LpIcons.chevronDown, null,
                    Modifier.size(18.dp), Lp.cyan,
                )
            }
            // These fields write straight into the states that Paste fills, so pasted codes appear
            // here and edits re-run the checks behind the ticks.
            if (typing.value) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    LpField("Application key", ak.value, { ak.value = it },
                        singleLine = true, placeholder = "16 letters and numbers")
                    // A warning line appears only when hint returns a non-null value; KEY_LEN is
                    // the expected key length, 16 as the placeholder says.
                    OvhCodes.hint(ak.value, OvhCodes.KEY_LEN, "The application key")
                        ?.let { Text(it, color = Lp.amber, fontSize = 12.sp) }
                    LpField("Application secret", secret.value, { secret.value = it },
                        singleLine = true, placeholder = "32 letters and numbers")
                    // This follows the key's hint pattern, with SECRET_LEN as the expected length.
                    OvhCodes.hint(secret.value, OvhCodes.SECRET_LEN, "The application secret")
                        ?.let { Text(it, color = Lp.amber, fontSize = 12.sp) }
                    LpField("Consumer key", ck.value, { ck.value = it },
                        singleLine = true, placeholder = "32 letters and numbers")
                    // The consumer key is checked against CONSUMER_LEN, and a warning appears only
                    // while hint returns text.
                    OvhCodes.hint(ck.value, OvhCodes.CONSUMER_LEN, "The consumer key")
                        ?.let { Text(it, color = Lp.amber, fontSize = 12.sp) }
                }
            }

            // Approval controls, shown once the codes are ready or while waiting on OVH.
            if (state == OvhState.READY || state == OvhState.WAITING) {
                VSpace(10)
                // While WAITING, the user can reopen the approval page or cancel; both buttons
                // take equal width through weight.
                if (state == OvhState.WAITING) {
                    NoteLine(
                        "Waiting for your approval at OVH. This page moves on by itself.",
                        Lp.cyan, LpIcons.clock,
                    )
                    VSpace(8)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top) {
                        PillButton("Open it again", LpIcons.external,
                            onClick = { h.reopenValidation() }, modifier = Modifier.weight(1f),
                            style = PillStyle.PRIMARY)
                        PillButton("Cancel", LpIcons.x,
                            onClick = { h.cancelConnect() }, modifier = Modifier.weight(1f),
                            style = PillStyle.TONAL)
                    }
                } else {
                    // In READY, one button asks the hub to connect. While h.busy is set it shows
                    // the busy label instead.
                    PillButton("Approve the saved codes at OVH", icon = LpIcons.external,
                        onClick = { h.connect() }, modifier = Modifier.fillMaxWidth(), style = PillStyle.TONAL,
                        busy = h.busy, busyLabel = "Asking OVH\u2026")
                }
            }
        }
    }
}
