package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

/**
 * The small ⓘ beside a title. A tap opens a sheet with the explanation [text] (paragraphs split on
 * blank lines) and, when there is a [guide] address, a button that opens it. No text, no button.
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
        LpSheet(title, null, { open = false }, icon = LpIcons.infoCircle) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                text.split("\n\n").filter { it.isNotBlank() }.forEach {
                    Text(it.trim(), color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
                }
                if (guide != null) {
                    PillButton("Read the guide", LpIcons.external, {
                        if (c != null) c.openUrl(guide) else runCatching { uri.openUri(guide) }
                    }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
                }
            }
        }
    }
}
