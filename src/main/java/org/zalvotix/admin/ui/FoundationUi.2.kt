package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Checkbox + label (+ optional hint); tap the row to toggle. */
@Composable
fun CheckRow(checked: Boolean, label: String, hint: String = "", onChange: (Boolean) -> Unit) {
    // Outside an entry, wrap the row in an EntryBox and render it there.
    if (!LocalInEntry.current) { EntryBox(content = { CheckRow(checked, label, hint, onChange) }); return }
    // The clip comes before clickable so the ripple stays inside the rounded corners. The 44dp
    // minimum keeps the tap target usable when there is no hint.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
        .clickable { onChange(!checked) }.heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The box reports the new value itself, so both paths send onChange the negation of
        // checked.
        Checkbox(checked, onCheckedChange = onChange, colors = CheckboxDefaults.colors(
            checkedColor = Lp.cyan, uncheckedColor = Lp.muted, checkmarkColor = Color.White))
        Spacer(Modifier.width(6.dp))
        // The weight gives the text the remaining width, so long labels wrap.
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            // A blank or whitespace-only hint adds no second line.
            if (hint.isNotBlank()) Text(hint, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}
