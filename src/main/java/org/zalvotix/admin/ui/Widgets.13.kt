package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// ----- Shared scaffolding -----

// True when the surrounding shell already shows the section title. [SectionHeader] then drops
// its own title header and shows only its actions in a slim toolbar.
private val LocalSectionSwitcher = compositionLocalOf { false }

/**
 * Draws a section's title card, or only its actions when the shell already shows the title.
 */
@Composable
fun SectionHeader(
    icon: ImageVector,
    title: String,
    sub: String,
    info: String? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    if (LocalSectionSwitcher.current) {
        if (actions != null) LpCard {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weighted spacer pushes actions and the info button to the right edge.
                Spacer(Modifier.weight(1f))
                actions()
                if (info != null) InfoButton(title, info)
            }
        } else if (info != null) {
            // Without actions nothing is drawn; the info text only drives an effect keyed on it.
            DisposableEffect(info) { info?.let(LiveRegion::sectionSwapped) ; onDispose {} }
        }
        return
    }
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, Lp.cyan, 44.dp)
            Spacer(Modifier.width(14.dp))
            // Takes the leftover width, so long titles wrap instead of pushing the actions off.
            Column(Modifier.weight(1f)) {
                // Marked as a heading so accessibility services can navigate by it.
                Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
                Spacer(Modifier.height(titleGap))
                Text(sub, style = MaterialTheme.typography.bodySmall)
            }
            // Actions run in this Row's scope, so they can use weight and alignment.
            actions?.invoke(this)
            if (info != null) InfoButton(title, info)
        }
    }
}
