/*
 * Draws one welcome entry as a row: a cyan 40dp icon badge picked by index i from welcomeLook, a
 * 12dp gap, then a column with the pair's first string as the title above its second string as the
 * muted description, both centred vertically against the badge.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/* Welcome entry: icon badge next to a title and its description. */
@Composable
internal fun ColumnScope.TermsWelcomeEntry(i: Int, l: Pair<String, String>) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Index i picks the entry in welcomeLook, and only that entry's first component becomes
        // the badge icon.
        val icon = welcomeLook[i].first
        IconBadge(icon, Lp.Cyan, 40.dp)
        Spacer(Modifier.width(12.dp))
        // Keeps the title and description 2dp apart.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(l.first, style = MaterialTheme.typography.bodyLarge, color = Lp.Ink)
            Text(l.second, style = MaterialTheme.typography.bodySmall, color = Lp.Muted)
        }
    }
