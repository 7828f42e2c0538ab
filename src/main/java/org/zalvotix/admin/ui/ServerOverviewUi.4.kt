package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

// The server's overflow menu: a clickable icon that opens an options sheet of actions for the server.
@Composable
fun ServerMenu(c: Controller, s: Server, startOpen: Boolean = false, askRemove: () -> Unit) {
    // Remembered without a key, so startOpen sets only the first value; later changes to it are
    // ignored while this stays composed.
    val open = remember { mutableStateOf(startOpen) }
    Box {
        // One shape serves both the fill and the focus ring, so the ring follows the same rounded
        // corners.
        val glass = RoundedCornerShape(12.dp)
        // More has no words: it is a small icon button, at least as large as a touch target.
        Box(modifier = Modifier.size(maxOf(40.dp, minTouch)).iconBoxFill(Lp.cyan, glass).focusRing(glass).clickable(onClickLabel = "More for this server", role = Role.Button) { open.value = true }, contentAlignment = Alignment.Center) {
            // The description carries the server's name, so each server's menu icon reads
            // differently.
            Icon(LpIcons.moreH, contentDescription = "More for ${s.name}", modifier = Modifier.size(22.dp), tint = Lp.cyan)
        }
        // The sheet exists only while open is true; its closing callback sets it back to false.
        if (open.value) {
            // Items appear in the order added. Rename and Remove are always added, so the list is
            // never empty.
            OptionsSheet(s.name, "More for this server", buildList {
                // Any leftover plan is cleared before the Rename screen opens.
                add(MenuItem(LpIcons.notes, "Rename", "Change its name everywhere") { c.sshNames.plan = null; c.screen = Screen.Rename(s.id) })
                // Move its blocks: offered for a server with SSH or a paired one.
                if (c.hasSsh(s) || s.paired != null) add(MenuItem(LpIcons.sliders, "Edit layout", "Move the blocks of this page and pick how each shows") { c.dashEditing = s.id; c.openSection(s, ServerSection.OVERVIEW) })
                // Pick the hosting company. Only where the hosting section is shown.
                if (sectionShown(c, s, ServerSection.HOSTING)) add(MenuItem(LpIcons.cloud, "Hosting company", "Who hosts it") { c.openSection(s, ServerSection.HOSTING) })
                // Move this server: when it can be moved, or a move from it is already running.
                if (c.serverMove.canMove(s) || c.serverMove.active()?.aId == s.id) add(MenuItem(LpIcons.bothWays, "Move this server", "To a new server, or one you have") { c.serverMove.open(s) })
                // Updates install by themselves; this shows what is waiting.
                if (c.hasSsh(s) && c.reach[s.id] == Reach.ONLINE && NeedsCount.automaticUpdates(c, s)) add(MenuItem(LpIcons.update, "Update now", "Updates install by themselves; see what is waiting") { c.updateAll.ask(s) })
                // Update ZalvoTix and all the apps together. Offered when this server runs ZalvoTix.
                if (s.runsZalvoTix == true && c.hasSsh(s) && c.reach[s.id] == Reach.ONLINE) add(MenuItem(LpIcons.update, "Update ZalvoTix and all apps", "Runs the updates on this server") { c.updateZalvoTix(s) })
                // Asks before it goes, since it does not touch the server.
                add(MenuItem(LpIcons.trash, "Remove from this app", "Asks first. The server itself is not touched", danger = true) { askRemove() })
            }) { open.value = false }
        }
    }
}
