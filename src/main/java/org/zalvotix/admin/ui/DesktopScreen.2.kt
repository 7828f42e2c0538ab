package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SideAction(
    text: String,
    icon: ImageVector,
    label: String,
    on: Boolean,
    spinning: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Dark chip acting as a button, described by its label; the icon turns cyan while on.
    val box = modifier
        .height(40.dp)
        .darkBox(on, RoundedCornerShape(12.dp))
        .semantics { contentDescription = label }
        .clickable(role = Role.Button, onClick = onClick)
        .padding(horizontal = 6.dp)
    // Padding comes after clickable in the box chain, so taps on the inner 6dp margin still
    // register.
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        modifier = box,
    ) {
        // The icon has no description of its own, because the chip's semantics already announce
        // the label, so the label is read once.
        Icon(icon, null, Modifier.size(16.dp).spin(spinning),
            tint = if (on) Lp.Cyan else Lp.Ink)
        Spacer(Modifier.width(6.dp))
        // One line only, since the chip's height is fixed at 40dp and a wrapped second line would
        // not fit.
        Text(text, maxLines = 1, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp))
    }
}
