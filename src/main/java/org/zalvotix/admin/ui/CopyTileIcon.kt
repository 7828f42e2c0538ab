/*
 * Draws a small cyan copy icon that, when tapped, puts a status chip's copy text on the clipboard
 * and reports it through the controller.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller

@Composable
private fun CopyTileIcon(clip: ClipboardManager, ch: StatusChip, c: Controller?) {
    val copy = LpIcons.copy
    val cyan = Lp.cyan
    // Remembered against the clipboard, chip and controller, so the lambda is rebuilt only when
    // one of them changes. A null copy value copies an empty string, and a null controller skips
    // the "Copied." message.
    val onClick: () -> Unit = remember(clip, ch, c) { { clip.setText(AnnotatedString(ch.copy.orEmpty())); c?.say("Copied.") } }
    Icon(
        imageVector = copy,
        contentDescription = "Copy",
        modifier = Modifier.size(18.dp).clip(RoundedCornerShape(4.dp))
            .clickable(role = Role.Button, onClick = onClick),
        tint = cyan,
    )
}
