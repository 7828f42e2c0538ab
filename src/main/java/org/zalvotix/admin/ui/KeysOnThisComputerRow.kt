/*
 * Returns a composable lambda that the caller runs inside a column to show one key. The top row
 * holds the label and an optional badge. Under it, two small faint lines give the servers the key
 * opens, then its type and size from KeyFacts with the key's file name.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.ComputerKey
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.model.Server

// Content of one key entry on this computer:
// the label (alias, or file name as a fallback),
// the "Helper" badge if needed, which servers it opens, and the facts.
@Composable
internal fun keysOnThisComputerRow(opens: List<Server>, k: ComputerKey, helperKey: Boolean): @Composable ColumnScope.() -> Unit = {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank record name counts as missing. For example,
                // "/home/u/.ssh/id_ed25519.pub" with no usable name gives the label "id_ed25519".
                val alias = k.record?.name?.takeIf { it.isNotBlank() }
                    ?: k.path.substringAfterLast('/').removeSuffix(".pub")
                // Weight without fill lets the label shrink and wrap to two lines, so the badge
                // after it keeps its room.
                Text(
                    alias,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontWeight = FontWeight.SemiBold,
                        color = Lp.strong,
                    ),
                    maxLines = 2,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (helperKey) {
                    // The gap sits inside the check so that no trailing space follows a label
                    // without a badge.
                    Spacer(Modifier.width(8.dp))
                    MetaChip("Helper", null, Lp.green)
                }
            }
            val opensTxt = if (opens.isEmpty()) "Doesn't open any of your servers"
                else "Opens " + opens.joinToString(", ") { it.name }
            Text(opensTxt, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            Text(
                KeyFacts.typeName(k.pub.type, k.pub.bits) + " · " + k.path.substringAfterLast('/'),
                style = MaterialTheme.typography.bodySmall, color = Lp.faint,
            )
}
