/*
 * Renders a sheet of a server's detail rows, each with an icon picked from its key and its own
 * copy button, plus a footer button that copies everything. MoreDetailsSheet hands each row to
 * DetailRowView together with a copy callback. Both copy paths go through copyDetails, which
 * writes to the clipboard and then reports through the controller.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DetailRow
import org.zalvotix.admin.app.ServerDetails
import org.zalvotix.admin.model.Server

/**
 * Holds two of the same key strings that detailIcon matches on.
 */
val ShownDetails = setOf("public4", "private")

/**
 * Any key not listed here, including an empty one, gets the hash icon; for example "public6" gets
 * the globe and "wireguard" the shield.
 */
fun detailIcon(key: String): ImageVector = when (key) {
    "system" -> LpIcons.monitor
    "public4", "public6" -> LpIcons.globe
    "private" -> LpIcons.shield
    "ssh" -> LpIcons.terminal
    "webui" -> LpIcons.link
    "wireguard" -> LpIcons.shield
    else -> LpIcons.hash
}

// Sheet listing every known detail row of a server, each one copyable.
@Composable
fun MoreDetailsSheet(c: Controller, s: Server, d: ServerDetails, close: () -> Unit) {
    // The clipboard is read once here and captured by both the footer lambda and every row's copy
    // lambda.
    val clip = LocalClipboardManager.current
    LpSheet(
        title = "System Information", sub = s.name, onClose = close,
        icon = LpIcons.infoCircle,
        footer = {
            PillButton(
                "Copy all details", LpIcons.copy,
                { copyDetails(clip, c, d.copyAll(), "Copied all details") },
                Modifier.fillMaxWidth(),
                PillStyle.PRIMARY,
            )
        },
    ) {
        // On an empty list only this note shows, yet the footer still copies whatever copyAll
        // returns.
        if (d.rows.isEmpty()) {
            Facts(
                "Nothing more is known yet. It is read from the server when it answers.",
                LpIcons.infoCircle,
            )
        }
        d.rows.forEachIndexed { i, r ->
            DetailRowView(i == 0, r) { copyDetails(clip, c, r.value, "Copied ${r.value}") }
        }
    }
}

@Composable
private fun DetailRowView(first: Boolean, r: DetailRow, copy: () -> Unit) {
    EntryBox(first = first) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(detailIcon(r.key), Lp.cyan, 36.dp)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text all spare width, keeping the copy button at the right edge.
            Column(Modifier.weight(1f)) {
                Text(r.title, style = MaterialTheme.typography.bodySmall, color = Lp.faint, maxLines = 2)
                Text(r.value, style = MaterialTheme.typography.bodyLarge, color = Lp.ink,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (r.youAreOn) {
                    Spacer(Modifier.height(4.dp))
                    Tag("You're on it", Lp.green)
                }
            }
            // The accessibility label uses r.label, while the visible heading uses r.title.
            TouchIconButton(
                onClick = copy,
                content = { Icon(LpIcons.copy, "Copy ${r.label}", Modifier.size(18.dp), tint = Lp.cyan) },
            )
        }
    }
}

/**
 * The text is placed on the clipboard before the message is raised.
 */
private fun copyDetails(clip: ClipboardManager, c: Controller, text: String, said: String) {
    clip.setText(AnnotatedString(text))
    c.say(said)
}
