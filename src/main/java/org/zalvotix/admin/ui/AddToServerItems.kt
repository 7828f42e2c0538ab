package org.zalvotix.admin.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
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
