package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.transfer.Transfer

// Backup page: exports and imports servers and companies, and links to the SSH config import.
@Composable
fun BackupPage(c: Controller) {
    var exporting by remember { mutableStateOf(false) }
    var importing by remember { mutableStateOf<Transfer.Parsed?>(null) }

    LpCard {
        CardTitle(LpIcons.bothWays, "Move your servers to another computer", "Export here, import there")
        ActionRow(LpIcons.upload, "Export", "Save your servers and companies to a file", "Export", LpIcons.upload, onClick = { exporting = true }, isPrimaryAction = true)
        // A cancelled picker gives a null path, and readExport may return null; either way
        // importing keeps its value and no dialog opens.
        ActionRow(LpIcons.download, "Import", "Load a file from another computer", "Import", LpIcons.download, onClick = {
            c.p.files.pickOpen { path ->
                if (path != null) c.readExport(path)?.let { importing = it }
            }
        })
    }
    OpenGroup(LpIcons.moreH, "More") {
        NavRow(LpIcons.terminal, "Import from SSH config", "Adds the servers listed in your SSH config file", onClick = { c.go(Screen.ImportSsh) })
    }

    if (exporting) ExportDialog(c) { exporting = false }
    // The import dialog stays up while a parsed file is held; dismissing it clears the state to
    // null.
    importing?.let { ImportDialog(c, it) { importing = null } }
}
