package org.zalvotix.admin.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A selectable option box.
 *
 * The whole box is the touch target; tapping it calls [onClick]. It shows a radio mark,
 * a title and a line of description.
 *
 * [selected] draws a cyan border around the box and is passed on to the radio mark.
 */
@Composable
private fun ChoiceBox(
    selected: Boolean,
    title: String,
    line: String,
    onClick: () -> Unit,
    first: Boolean = false,
) {
    val shape = RoundedCornerShape(14.dp)
    // Clipping before clickable keeps the press ripple inside the rounded corners; the radio role
    // lets accessibility services announce the whole box as one option.
    val base = Modifier.clip(shape).clickable(role = Role.RadioButton, onClick = onClick)
    // The border comes after the clip, so its stroke follows the same rounded shape.
    val tapTarget = if (selected) base.border(1.5.dp, Lp.cyan, shape) else base

    EntryBox(
        first = first,
        modifier = tapTarget,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioMark(selected)
            Spacer(Modifier.width(12.dp))
            // Weight gives the text all width left after the mark, so long lines wrap rather than
            // push the mark aside.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge.copy(
                    color = Lp.strong, fontWeight = FontWeight.SemiBold))
                Text(line, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
