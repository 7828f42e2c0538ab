/*
 * Renders a provider setup panel in which the Paste button reads the clipboard and
 * ProviderPaste.parse splits the text into field values that are written into the shared hub.draft
 * map. When parsing finds every field and checkAfter is true, it also starts checkAndSave. Each
 * field of info then shows its status from that same draft, with secrets masked. A toggle reveals
 * editable fields writing to the same map, so pasting and typing fill one draft keyed by field
 * key.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.app.ProviderPaste
import org.zalvotix.admin.provider.ProviderInfo

/** Copy everything the provider page shows, tap Paste. */
@Composable
fun ProviderPasteBox(
    c: Controller,
    info: ProviderInfo,
    id: String,
    checkAfter: Boolean = true,
) {
    val hub = c.providers
    val clip = LocalClipboardManager.current
    // Both states are keyed on id, so moving to another id collapses the typing section and clears
    // the previous warning.
    var typing by remember(id) { mutableStateOf(false) }
    var problem by remember(id) { mutableStateOf<String?>(null) }

    Text(
        "Copy everything the page shows, then tap Paste.",
        color = Lp.muted,
        style = MaterialTheme.typography.bodySmall,
    )
    VSpace(8)
    // During CHECKING the button is disabled and relabelled, so no second paste can begin while a
    // check runs.
    PillButton(
        if (hub.phase == DraftPhase.CHECKING) "Checking…" else "Paste",
        icon = LpIcons.copy,
        style = PillStyle.PRIMARY,
        enabled = hub.phase != DraftPhase.CHECKING,
        modifier = Modifier.fillMaxWidth(),
        onClick = {
            val text = clip.getText()?.text.orEmpty()
            val parsed = ProviderPaste.parse(info, text)
            for ((key, value) in parsed.values) hub.draft[key] = value
            problem = parsed.problem(found = parsed.values.size, total = info.fields.size)
            // Once complete, check it and save it.
            if (parsed.complete && checkAfter && hub.phase != DraftPhase.CHECKING) {
                // With checkAfter false, a complete paste only fills the draft and nothing here
                // checks or saves it.
                hub.checkAndSave(id)
            }
        },
    )
    VSpace(10)

    for (f in info.fields) {
        // Read from hub.draft on each recomposition, so values pasted or typed below show here,
        // and a missing key reads as empty.
        val value = hub.draft[f.key].orEmpty()
        EntryBox() {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(f.label, style = MaterialTheme.typography.bodyMedium.copy(color = Lp.ink))
                    Text(
                        when {
                            value.isBlank() -> "Not pasted yet"
                            // The mask is always 12 dots, so a 40-character secret and a
                            // 5-character one look the same.
                            f.secret -> "•".repeat(12)
                            else -> value
                        },
                        color = Lp.faint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The mark depends on isNotBlank, so a whitespace-only value counts as not pasted.
                if (value.isNotBlank()) StateMark(true, size = 22)
            }
        }
        VSpace(6)
    }

    // Only the Paste click sets problem, so typing by hand leaves the last warning showing.
    problem?.let { NoteLine(text = it, color = Lp.amber, icon = LpIcons.warn); VSpace(6) }

    // Fallback: type the fields in by hand.
    Row(
        Modifier.fillMaxWidth().clickable { typing = !typing }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Type them in", Modifier.weight(1f), color = Lp.cyan, fontSize = 13.sp)
        Icon(
            if (typing) LpIcons.chevronUp else LpIcons.chevronDown,
            null,
            Modifier.size(18.dp),
            tint = Lp.cyan,
        )
    }
    // Each keystroke writes straight into hub.draft with no checks, and typing never starts
    // checkAndSave.
    if (typing) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (f in info.fields) {
                LpField(
                    label = f.label,
                    value = hub.draft[f.key].orEmpty(),
                    onChange = { v -> hub.draft[f.key] = v },
                    secret = f.secret,
                    placeholder = f.placeholder,
                )
            }
        }
    }
}
