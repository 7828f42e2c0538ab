package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Generic labelled-pill picker. A coloured chip shows the current [shown] remark; tapping it opens
 * a lightweight menu.
 */
@Composable
fun <T> ChoiceChip(
    name: String,
    shown: String,
    current: T,
    options: List<Triple<T, String, String?>>,
    enabled: Boolean,
    onPick: (T) -> Unit,
) {
    // Held with remember only, so an open menu closes if the activity is recreated.
    val open = remember { mutableStateOf(false) }
    // The Int overload takes a percentage, so 50 rounds each end into a half-circle whatever the
    // chip height.
    val shape = RoundedCornerShape(50)
    // The Box keeps the menu anchored at the chip.
    Box {
        Row(
            modifier = Modifier
                .heightIn(min = 34.dp)
                .iconBoxFill(Lp.cyan, shape)
                .semantics {
                    // Screen readers announce the name as the label and the shown remark as the
                    // state. The chevron has no description, so it adds nothing.
                    contentDescription = name
                    stateDescription = shown
                }
                .clickable(enabled = enabled, role = Role.Button) { open.value = true }
                .padding(start = 12.dp, top = 0.dp, end = 8.dp, bottom = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A long remark is cut to one line rather than growing the chip.
            Text(shown, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, color = Lp.strong, maxLines = 1)
            // Tinted with the chip's ink colour so it stays legible on the cyan fill.
            Icon(
                imageVector = LpIcons.chevronDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = chipInk(Lp.cyan, Look.palette),
            )
        }
        LpDropdownMenu(
            expanded = open.value,
            onDismissRequest = { open.value = false },
        ) {
            // Each option is (value, label, hint). The picked one is found by equals against
            // current, so if none matches nothing is marked, and equal duplicates are all marked.
            options.forEach { (v, label, hint) ->
                // Each row shows the label with its hint; the picked option is marked with a check.
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(
                                label,
                                fontWeight = if (v == current) FontWeight.Bold else FontWeight.Normal,
                                color = Lp.strong,
                            )
                            // A null or blank hint leaves the label alone.
                            if (!hint.isNullOrBlank()) {
                                Text(hint, fontSize = 12.sp)
                            }
                        }
                    },
                    onClick = { open.value = false; onPick(v) },
                    trailingIcon = {
                        if (v == current) {
                            Text("✓", color = Lp.strong, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        }
                    },
                )
            }
        }
    }
}
