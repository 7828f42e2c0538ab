package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.TermTab

/** Short, single-line label used in the tab bar. */
fun shortTitle(s: String): String =
    if (s.length > 16) s.take(15).trimEnd() + "…" else s

/** The + button that asks for a new tab to open. */
@Composable
private fun NewTabButton(c: Controller, size: Dp = 36.dp) {
    // A click only sets the ask flag to true; it does not open a tab itself. Dismissing
    // NewSshDialog sets the flag back to false.
    Box(Modifier.size(size).iconBoxFill(Lp.cyan, RoundedCornerShape(12.dp))
        .clickable(onClickLabel = "New tab", role = Role.Button) { c.setNewTabAsk(true) },
        contentAlignment = Alignment.Center) {
        Icon(LpIcons.plus, "New tab", Modifier.size(18.dp), tint = Lp.cyan)
    }
}

/** Menu items for a tab: close this tab, or close all others when there are several. */
@Composable
private fun TabMenu(c: Controller, t: TermTab, done: () -> Unit, among: List<TermTab>) {
    // done() runs before the close call, so the menu is dismissed before the tab it was opened for
    // is removed.
    DropdownMenuItem(
        text = { Text("Close this tab") },
        onClick = { done(); c.closeAnyTab(t) },
        leadingIcon = { Text("✕") },
    )
    // With only one tab in among there is nothing else to close, so this item is left out of the
    // menu.
    if (among.size > 1) {
        DropdownMenuItem(
            text = { Text("Close other tabs") },
            onClick = { done(); c.closeOtherTabs(t, among) },
            leadingIcon = { Text("✕") },
        )
    }
}

/** Asks who to connect to, then opens a SSH terminal tab. */
@Composable
private fun NewSshDialog(c: Controller) = TermNameOpenDialog(
    title = "New SSH tab",
    hint = "A saved device name or an IP address.",
    ok = "Connect",
    onDismiss = { c.setNewTabAsk(false) },
) { given -> c.openSsh(given.ifBlank { null }) }

/** Edits the custom title shown on a tab. Blank clears it back to the automatic label. */
@Composable
private fun RenameTabDialog(target: TermTab, c: Controller) = TermNameRenameDialog(
    title = "Rename tab",
    hint = "Leave blank to put the automatic name back.",
    initial = target.customTitle.orEmpty(),
    onDismiss = { c.setRenameTab(null) },
    onOk = { typed -> c.renameTab(target, typed.takeIf { it.isNotEmpty() }) },
)
