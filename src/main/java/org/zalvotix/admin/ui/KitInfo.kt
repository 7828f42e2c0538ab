package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

/**
 * The small ⓘ beside a title. A tap opens the house [ExplainSheet] with the explanation [text]
 * (paragraphs split on blank lines) and, when there is a [guide] address, a button that opens it.
 * No text, no button.
 */
@Composable
fun InfoButton(title: String, text: String?, guide: String? = null) {
    if (text.isNullOrBlank()) return
    var open by remember { mutableStateOf(false) }
    TouchIconButton({ open = true }) {
        Icon(LpIcons.infoCircle, "What is $title?", Modifier.size(20.dp), tint = Lp.muted)
    }
    if (open) {
        val c = LocalController.current
        val uri = LocalUriHandler.current
        ExplainSheet(
            LpIcons.infoCircle, title, null, text.split("\n\n").map { it.trim() }.filter { it.isNotEmpty() },
            actions = listOfNotNull(guide?.let { g ->
                Btn("Read the guide", LpIcons.external, PillStyle.OUTLINED) {
                    if (c != null) c.openUrl(g) else runCatching { uri.openUri(g) }
                }
            }),
            close = { open = false },
        )
    }
}
