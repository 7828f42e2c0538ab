package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/** The page for a server that has moved: the old server and where it now serves. A
 *  centred column on wide screens, a single full-width column when narrow. */
@Composable
fun MovedServerPage(
    c: Controller,
    s: Server,
    moved: Server,
    narrow: Boolean,
) {
    val hub = c.serverMove
    // keptOld may return null; when it does, neither the Remove button nor the confirm dialog is
    // shown.
    val kept = hub.keptOld(s.id)
    var confirm by remember { mutableStateOf(false) }

    // Shared page content; the topic block is only shown on wide layouts.
    val body: @Composable ColumnScope.() -> Unit = {
        if (!narrow) {
            TopicBlock(
                title = s.name, subtitle = "The old server",
                icon = LpIcons.server, art = TopicArt.server,
                tags = listOf("Moved" to Lp.muted),
                content = { TopicAside(s) },
            )
        }
        LpCard(content = {
            CardTitle(LpIcons.arrowRight, "Moved")
            Gap(Spacing.rowGap)
            Text(
                "Now serving at ${moved.name}.",
                color = Lp.ink,
                style = MaterialTheme.typography.bodyMedium,
            )
            Gap(Spacing.menuGap)
            Text(
                MovedWords.removeBody(s.name),
                color = Lp.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            if (kept != null) {
                Gap(Spacing.sectionGap)
                LpButton(
                    label = "Remove",
                    look = LpButtonLook.Danger,
                    fullWidth = false,
                    leadingIcon = LpIcons.bin,
                    onClick = { confirm = true },
                )
            }
        })
        val message = hub.message
        if (message.isNotBlank()) {
            NoteLine(text = message, color = Lp.red, icon = LpIcons.warn)
        }
    }

    // Both layouts render the same body; only the frame around it differs.
    if (narrow) {
        // Phone - one column, full width.
        Column(Modifier.fillMaxSize()) {
            Page {
                Header(
                    title = s.name, sub = hub.movedTag(s),
                    onBack = { c.goBack() }, icon = LpIcons.bothWays,
                )
                // weight(1f) gives this column the height left under the header, so only the body
                // scrolls and the header stays fixed.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                        .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
                ) { body() }
            }
        }
    } else {
        // Wide - the content centred at the top and capped at 900dp.
        Box(
            Modifier.fillMaxSize().verticalScroll(rememberPaneScroll()),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The column fills the width up to 900dp. On a 1200dp pane it is 900dp wide and
            // centred, and its content gets 836dp after 32dp padding on each side.
            Column(
                Modifier.widthIn(max = 900.dp).fillMaxWidth()
                    .padding(start = 32.dp, top = 28.dp, end = 32.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) { body() }
        }
    }

    // Confirm before deleting the old server, then leave the page.
    val old = kept
    // The dialog needs both the flag and a non-null kept server, so if kept turns null while the
    // flag is still set, the dialog simply disappears.
    if (confirm && old != null) {
        ConfirmDialog(
            title = "Remove ${s.name}?", body = MovedWords.removeBody(s.name),
            action = "Remove",
            onConfirm = { confirm = false; hub.deleteOld(old.id); c.goBack() },
            onDismiss = { confirm = false },
        )
    }
}

// The aside in the old server's topic block: the address it was reached at, when it has one.
@Composable
private fun TopicAside(s: Server) {
    if (s.host.isNotBlank()) Text(s.host, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
}
