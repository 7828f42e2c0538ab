package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Tappable label that opens a menu, with a minimum touch target. */
@Composable
private fun MenuButton(label: String, color: Color, onClick: () -> Unit) {
    // heightIn comes before clickable and padding after it, so the whole area, padding included,
    // takes taps and is at least 48dp tall.
    Text(
        label,
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 12.dp),
    )
}

/** Read-only chip showing a login name on a single line. */
@Composable
fun LoginChip(name: String) {
    // With maxLines = 1 a long name is cut off at the chip edge instead of wrapping.
    Text(
        name,
        color = Lp.cyan,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Monospace,
        maxLines = 1,
        modifier = Modifier.pageBox().padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** Button that opens the root-password sheet; picking "Make a new root
 *  password" closes the sheet and calls [make]. */
@Composable
fun NewRootPasswordMenu(has: Boolean, make: () -> Unit) {
    // Open state lives in remember, so it resets when this leaves composition or the activity is
    // recreated.
    var open by remember { mutableStateOf(false) }
    TouchIconButton(onClick = { open = true }) {
        Icon(Icons.Default.MoreVert, contentDescription = "Root password", tint = LookColors.yellow)
    }
    // The only option has value true, so the onSelect check passes for it; selected = false keeps
    // it from showing as already picked. The sheet is closed before make() runs.
    if (open) OptionSheet(
        title = "Root password",
        options = listOf(
            PickOption(
                value = true,
                title = "Make a new root password",
                icon = LpIcons.refresh,
                hint = if (has)
                    "Handed to LibreVault first, then set on the server. The old one stops working."
                else "Handed to LibreVault first, then set on the server.",
            ),
        ),
        selected = false,
        onDismiss = { open = false },
        onSelect = { if (it) { open = false; make() } },
    )
}

/** Button on a row that opens a sheet to toggle whether the row is accepted,
 *  i.e. no longer counted as something to fix. */
@Composable
fun AcceptMenu(accepted: Boolean, toggle: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    TouchIconButton(onClick = { open = true }) {
        Icon(Icons.Default.MoreVert, contentDescription = "More", tint = LookColors.text3)
    }
    // One option whose title, icon and hint flip with accepted, so the same tap toggles either
    // way.
    if (open) OptionSheet(
        title = "This row",
        options = listOf(
            PickOption(
                value = true,
                title = if (accepted) "It's not meant to be like this"
                        else "It's meant to be like this",
                icon = if (accepted) LpIcons.refresh else LpIcons.eye,
                hint = if (accepted) "Count it again" else "Stop counting it as something to fix",
            ),
        ),
        selected = false,
        onDismiss = { open = false },
        onSelect = { if (it) { open = false; toggle() } },
    )
}
