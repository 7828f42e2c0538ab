package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.AddItem
import org.zalvotix.admin.app.AddState

/** All software shown on the Add to server screen. */
@Composable
fun AddToServerItems(items: List<AddItem>) {
    items.forEach { item ->
        when (item.state) {
            // Added items keep their action but show a check instead of the extra content.
            AddState.ADDED -> SoftwareRow(
                item,
                color = Lp.Green,
                action = item.go
            ) {
                Icon(Icons.Default.Check, contentDescription = null, tint = Lp.Green)
            }
            AddState.FIT -> SoftwareRow(
                item,
                color = Lp.Cyan,
                action = item.go
            ) {
                AddToServerItemExtra(item)
            }
            // Items in the NOT state get no action and no trailing content, so the row cannot be
            // tapped.
            AddState.NOT -> SoftwareRow(item, Lp.Faint, null, null)
        }
    }
}

/**
 * One software row: the item's icon in [color], its name and description, and [trailing] at the
 * end. With an [action] the whole row is tappable.
 */
@Composable
fun SoftwareRow(item: AddItem, color: Color, action: (() -> Unit)?, trailing: (@Composable () -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().clip(Skin.panel)
            .then(if (action != null) Modifier.clickable(role = Role.Button, onClick = action) else Modifier)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SoftwareRowIcon(item, color)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) { SoftwareRowText(item) }
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
    }
}

/** The end of a row that can be added: a plus, matching the check an added row shows. */
@Composable
private fun AddToServerItemExtra(item: AddItem) {
    Icon(LpIcons.plus, contentDescription = "Add ${item.title}", tint = Lp.Cyan)
}
