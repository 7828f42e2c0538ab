package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.brand.Brand

/**
 * Shows the cleanup and old-key dialogs from c.bank state; each appears only while its state is
 * non-null and its server is still in c.servers.
 */
@Composable
fun BankDialogs(c: Controller) {
    val b = c.bank
    val scope = rememberCoroutineScope()
    // busy and err are shared by both dialogs, so dismissing either one clears err to keep an old
    // message from showing in the next.
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }

    // Clean up keys
    val cleanup = b.cleanup
    if (cleanup != null) {
        val st = cleanup
        val server = c.servers.firstOrNull { it.id == st.serverId }
        // If the server is no longer listed, no dialog is drawn and b.cleanup stays set.
        if (server != null) {
            // Only ticked entries count: chosen {a=true, b=false, c=true} gives 2.
            val count = st.chosen.count { it.value }
            LpDialog(
                title = "Clean up " + server.name,
                onDismiss = { b.cleanup = null; err.value = "" },
                actions = {
                    LpTextButton(
                        onClick = {
                            busy.value = true
                            scope.launch { cleanupBankKeys(b, err, busy) }
                        },
                        LpIcons.trash, Lp.red,
                        enabled = count > 0 && !busy.value
                    ) {
                        // The button is disabled while busy, so a second tap cannot launch another
                        // cleanup during the spinner.
                        if (busy.value) {
                            CircularProgressIndicator(Modifier.size(14.dp),
                                strokeWidth = 2.dp, color = Lp.red)
                        } else {
                            Text(if (count > 0) "Remove $count" else "Remove")
                        }
                    }
                }
            ) {
                Column(horizontalAlignment = Alignment.Start) {
                    Brief(
                        "Tick the keys to remove. The key ${Brand.name} logs in with is not listed and is proved before and after.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // With no keys, count stays 0 and Remove stays disabled.
                    if (st.keys.isEmpty()) {
                        VSpace(8)
                        Text("Nothing to clean up.", style = MaterialTheme.typography.bodyMedium)
                    }
                    for (k in st.keys) {
                        // A fingerprint missing from chosen reads as unticked, because null ==
                        // true is false.
                        CheckRow(st.chosen[k.fp] == true, KeyBank.label(k), k.fp) { v ->
                            st.chosen[k.fp] = v
                        }
                    }
                    if (err.value.isNotBlank()) { VSpace(8); NoteLine(err.value, Lp.red, LpIcons.warn) }
                }
            }
        }
    }

    // Remove the old key once the new one is proved
    val removal = b.removal
    if (removal != null) {
        val st = removal
        val server = c.servers.firstOrNull { it.id == st.serverId }
        if (server != null) {
            LpDialog(
                title = "Remove the old key?",
                onDismiss = { b.removal = null; err.value = "" },
                actions = {
                    LpTextButton(
                        onClick = {
                            busy.value = true
                            scope.launch { removeOldBankKey(b, err, busy) }
                        },
                        LpIcons.trash, Lp.red,
                        enabled = !busy.value
                    ) {
                        if (busy.value) {
                            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp, color = Lp.red)
                        } else Text("Remove")
                    }
                }
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap), horizontalAlignment = Alignment.Start) {
                    Fact("The new key works on " + server.name, LpIcons.check, Lp.green)
                    Fact("It is handed to LibreVault", LpIcons.shield)
                    Fact("Remove " + st.label + " from the server?", LpIcons.trash)
                    if (err.value.isNotBlank()) NoteLine(err.value, Lp.red, LpIcons.warn)
                }
            }
        }
    }
}
