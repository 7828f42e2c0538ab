/*
 * Shows a card for keys that are no longer needed: a badge beside a count-aware heading and a
 * note, then a full-width danger button. The button's only effect is to set the shared removingAll
 * flag to true, and nothing here sets it back.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.brand.Brand

/**
 * notNeeded is read only for its size, and removingAll belongs to the caller, which learns of the
 * click through it.
 */
class SshKeysNotNeededContent(private val notNeeded: List<KeyLine>, private val removingAll: MutableState<Boolean>) {
    @Composable
    fun ColumnScope.invoke() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            IconBadge(LpIcons.trash, Lp.muted, 40.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text the row width left after the 40.dp badge and the 12.dp
            // spacer.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // For example, a size of 1 gives "1 key not needed" and a size of 3 gives "3 keys
                // not needed".
                Text(
                    if (notNeeded.size == 1) "1 key not needed" else "${notNeeded.size} keys not needed",
                    style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold),
                )
                Text("Their devices already have a ${Brand.name} key here", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
        }
        VSpace(10)
        // remember keeps one click lambda across recompositions.
        PillButton("Remove all ${notNeeded.size} not needed", LpIcons.trash, remember { { removingAll.value = true } }, Modifier.fillMaxWidth(), PillStyle.DANGER)
    }

}
