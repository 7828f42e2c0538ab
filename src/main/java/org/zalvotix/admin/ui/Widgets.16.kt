package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

// Draws a tinted icon, a title and a detail line inside an optionally clickable glass strip,
// with an optional trailing action slot.
@Composable
fun StripRow(
    icon: ImageVector,
    tint: Color,
    title: String,
    detail: String,
    onClick: (() -> Unit)? = null,
    action: @Composable (() -> Unit)? = null,
) {
    // The click handler is added only when onClick is given, so rows without one get no button
    // role or ripple. It sits outside the padding, so the whole strip is the touch target.
    val rowMod = Modifier
        .fillMaxWidth()
        .insetGlass()
        .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
    // The 52dp minimum is measured before the 4dp vertical padding, so it counts as total row
    // height, leaving content at least 44dp.
    Box(
        // A minimum height rather than a fixed one, so wrapped lines can grow the row.
        rowMod
            .heightIn(min = 52.dp)
            .padding(horizontal = 14.dp, vertical = 4.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        RowLayout(
            false,
            true,
            { Icon(icon, null, Modifier.size(18.dp), tint = tint) },
            {
                // Together with the box's 4dp, this leaves 10dp above and below wrapped text.
                Column(Modifier.padding(vertical = 6.dp), Arrangement.Top, Alignment.Start) {
                    Text(title, style = MaterialTheme.typography.bodyMedium.copy(color = Lp.ink))
                    Text(detail, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                }
            },
            action,
        )
    }
}
