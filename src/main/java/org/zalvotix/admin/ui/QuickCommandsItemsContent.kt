/*
 * Draws one tappable row per quick command inside the caller's column, with an icon badge, a bold
 * label and a faint description. Taps depend on the command's kind. A READ command closes and then
 * runs its command string right away. Any other kind is written into the shared confirm state, so
 * whatever watches that state decides what happens next.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class QuickCommandsItemsContent(
    private val items: List<QuickCmd>,
    private val close: () -> Unit,
    private val run: (String) -> Unit,
    private val confirm: MutableState<QuickCmd?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
    items.forEachIndexed { i, q ->
        val notFirst = i > 0
        // Read-only commands run at once; everything else asks for confirmation first
        val onClick = remember(q, close, run) {
            {
                if (q.kind == QcKind.READ) {
                    // close is called before run, so the list is dismissed before the command
                    // string is handed off.
                    close()
                    run(q.command)
                } else {
                    // This only records the pending command; nothing is run from this branch.
                    confirm.value = q
                }
            }
        }
        // notFirst is false only for index 0, so EntryBox can tell the first row apart from the
        // rest.
        EntryBox(false, Modifier.clickable(role = Role.Button, onClick = onClick), notFirst) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconBadge(
                    q.icon,
                    if (q.kind == QcKind.DANGER) Lp.red else Lp.cyan,
                    36.dp,
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) lets the text take whatever width is left after the 36 dp badge and
                // the 12 dp spacer.
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(q.label, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                    Text(q.about, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
                }
            }
        }
    }

    }
}
