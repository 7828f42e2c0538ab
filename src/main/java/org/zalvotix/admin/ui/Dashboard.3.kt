package org.zalvotix.admin.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun EditNote() {
    // Clip and border share one 16dp shape so the outline follows the rounded corners; padding
    // comes last so the inset sits inside the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Lp.cyan, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text beside it carries the meaning, so a null description keeps screen readers from
        // announcing this icon.
        Icon(
            imageVector = LpIcons.edit,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Lp.cyan
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Editing layout · drag the handle (or use the arrows) to move a block",
            color = Lp.ink,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
        )
    }
}
