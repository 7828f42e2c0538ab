/*
 * Draws the action buttons for one SSH name row: copy always shows, and rename and remove show
 * only when the name is marked mine. Rename changes nothing by itself; it fills the shared editing
 * and editText states with the current name and clears error, so other code watching those states
 * can show an editor. Remove hands the work to the hub and stores whatever it returns in error, so
 * a null result clears any earlier message.
 */
package org.zalvotix.admin.ui

import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.SshNamesHub
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.SshName

internal class SshNameRowActions(
    private val n: SshName,
    private val server: Server,
    private val controller: Controller,
    private val hub: SshNamesHub,
    private val error: MutableState<String?>,
    private val editing: MutableState<String?>,
    private val editText: MutableState<String>,
    private val clipboard: ClipboardManager,
) {
    @Composable operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The remember keys make a new click lambda only when the clipboard, name or
            // controller change.
            TouchIconButton(onClick = remember(clipboard, n, controller) {
                {
                    // Copies the whole command rather than just the name, so a name build-01 puts
                    // "ssh build-01" on the clipboard.
                    clipboard.setText(AnnotatedString("ssh ${n.name}"))
                    controller.say("Copied ssh ${n.name}.")
                }
            }) { SshNameCopyIcon(n) }
            // Only names the user owns can be renamed or removed.
            if (n.mine) {
                TouchIconButton(onClick = remember(editing, n, editText, error) {
                    { editing.value = n.name; editText.value = n.name; error.value = null }
                }) { SshNameRenameIcon(n) }
                TouchIconButton(onClick = remember(error, hub, server, n) {
                    { error.value = hub.remove(server, n.name) }
                }) { SshNameDeleteIcon(n) }
            }
        }
    }
}

@Composable
private fun SshNameCopyIcon(n: SshName) = Icon(LpIcons.copy, "Copy ssh ${n.name}", tint = Lp.cyan)

@Composable
private fun SshNameRenameIcon(n: SshName) = Icon(LpIcons.edit, "Rename ${n.name}", tint = Lp.cyan)

@Composable
private fun SshNameDeleteIcon(n: SshName) = Icon(LpIcons.trash, "Remove ${n.name}", tint = Lp.red)
