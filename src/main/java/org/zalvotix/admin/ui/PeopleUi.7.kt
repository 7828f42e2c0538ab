package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * A person shown as one folding row whose devices open beneath it, with an optional Add action on the row.
 */
@Composable
fun PersonFold(
    first: Boolean,
    title: String,
    line: String,
    tint: Color,
    open: Boolean,
    toggle: () -> Unit,
    add: (() -> Unit)?,
    more: (() -> Unit)?,
    adding: Boolean = false,
    addEnabled: Boolean = true,
    addLabel: String? = "Add device",
    devices: @Composable ColumnScope.() -> Unit,
) {
    EntryBox(first = first) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClickLabel = if (open) "Hide devices" else "Show devices", role = Role.Button, onClick = toggle),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(LpIcons.user, null, Modifier.size(20.dp), tint)
            Spacer(Modifier.width(12.dp))
            // Weight 1 lets the text take whatever width is left, keeping the Add pill and chevron
            // at the row's end.
            Column(Modifier.weight(1f)) {
                OneLine(title, MaterialTheme.typography.bodyLarge)
                Text(line, style = MaterialTheme.typography.bodySmall, color = Lp.faint, maxLines = 2)
            }
            if (add != null) {
                Spacer(Modifier.width(8.dp))
                PillButton(
                    when {
                        // While an invite is being made, the pill shows this text and a clock icon
                        // instead of the Add label and plus icon.
                        adding -> "Making invite…"
                        else -> addLabel
                    },
                    if (adding) LpIcons.clock else LpIcons.plus,
                    add,
                    Modifier,
                    PillStyle.PRIMARY,
                    addEnabled,
                    true,
                )
            }
            Spacer(Modifier.width(4.dp))
            // The chevron's description matches the row's click label, so both state the same
            // action.
            Icon(
                if (open) LpIcons.chevronUp else LpIcons.chevronDown,
                if (open) "Hide devices" else "Show devices",
                Modifier.size(22.dp),
                tint = Lp.muted,
            )
        }
        // Devices are composed only while the fold is open.
        if (open) {
            VSpace(10)
            // The 32dp start inset is the 20dp person icon plus the 12dp spacer, so device rows
            // line up under the title text.
            Column(
                Modifier.fillMaxWidth().padding(start = 32.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                devices()
                // The link appears only when a handler is given, always after the devices.
                if (more != null) Text(
                    "Their apps, root login and Remove",
                    style = MaterialTheme.typography.bodySmall,
                    color = Lp.cyan,
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .clickable(role = Role.Button, onClick = more),
                )
            }
        }
    }
}
