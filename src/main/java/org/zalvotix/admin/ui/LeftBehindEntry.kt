/*
 * Lays out one left-behind entry as a row with an icon, a text column and an optional wipe button.
 * Pressing the button does not wipe anything; it stores this entry in the shared wipingLeft state,
 * and whatever reads that state acts on it.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.oneapp.LeftBehind

// One left-behind entry: its name, what is left of it (private vault,
// keyring copy) and, unless a wipe is already running, a wipe button.
@Composable
internal fun LeftBehindEntry(
    behind: LeftBehind,
    wipingLeft: MutableState<LeftBehind?>,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(LpIcons.lock, Lp.Muted, 36.dp)
        Spacer(Modifier.width(12.dp))
        // Weight 1f lets the text column take all leftover width, which pushes the button to the
        // row's end.
        Column(
            Modifier.weight(1f),
        ) {
            Text(behind.name, style = MaterialTheme.typography.bodyLarge)
            // A running wipe overrides the vault and keyring flags, whatever their values.
            val line = if (behind.wiping) {
                "Being wiped"
            } else {
                // Both flags give "Private vault and Keyring copy". Neither flag joins an empty
                // list to "", which ifBlank turns into "Nothing left".
                listOfNotNull(
                    if (behind.vault) "Private vault" else null,
                    if (behind.keyring) "Keyring copy" else null,
                ).joinToString(" and ").ifBlank { "Nothing left" }
            }
            Text(
                line,
                style = MaterialTheme.typography.bodySmall,
                color = Lp.Faint,
            )
        }
        // Hiding the button during a wipe stops this row from requesting the same wipe twice.
        if (!behind.wiping) {
            PillButton(
                "Wipe",
                LpIcons.trash,
                onClick = { wipingLeft.value = behind },
                modifier = Modifier,
                style = PillStyle.DANGER,
                compact = true,
            )
        }
    }
}
