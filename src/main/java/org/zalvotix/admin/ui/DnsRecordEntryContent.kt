package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.DnsZoneHub
import org.zalvotix.admin.app.ZoneDoc
import org.zalvotix.admin.app.ZoneRecord
import org.zalvotix.admin.install.StepMode

// one record inside a zone's entry box: a type tag coloured by state, the name and values,
// a state icon, and in check mode a button that adds a missing record.
@Composable
internal fun ColumnScope.DnsRecordEntryContent(
    ok: Boolean,
    extra: Boolean,
    mode: StepMode,
    doc: ZoneDoc,
    r: ZoneRecord,
    hub: DnsZoneHub,
    domain: String,
    busy: Boolean,
    clip: ClipboardManager,
) {
    val record = r

    Row(verticalAlignment = Alignment.CenterVertically) {
        // ok takes precedence over extra, so a record that is both is tagged green, not cyan.
        Tag(record.type, if (ok) Lp.green else if (extra) Lp.cyan else Lp.amber)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(record.name, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
            // The reason is appended after a middle dot only when why is non-null.
            Text(record.values.joinToString(", ") + (record.why?.let { " · $it" } ?: ""),
                color = Lp.faint, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            // the plain-English "now" line for a record that points somewhere else.
            if (record.state == "different" && record.liveValues.isNotEmpty()) {
                Text("Now: " + record.liveValues.joinToString(", "),
                    color = Lp.amber, style = MaterialTheme.typography.bodySmall)
            }
            // Records marked extra never get the copy or add buttons.
            if (extra) Text("Found publicly", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        // outside auto mode, an unsettled record's first expected value can be copied.
        if (!ok && !extra && mode != StepMode.AUTO) {
            // An empty values list copies an empty string instead of throwing.
            TouchIconButton({ clip.setText(AnnotatedString(record.values.firstOrNull() ?: "")) }) {
                Icon(LpIcons.copy, null, Modifier.size(20.dp), tint = Lp.faint)
            }
        }
        // green when the record is fine or found publicly, amber otherwise.
        Icon(if (ok || extra) LpIcons.checkCircle else LpIcons.alert, null, Modifier.size(20.dp),
            tint = if (ok || extra) Lp.green else Lp.amber)
    }
    // a missing record on a linked zone can be added while checking.
    if (!ok && !extra && mode == StepMode.CHECK && doc.linked && r.state == "missing") {
        // Records in state "different" get no add button here; only "missing" ones do.
        VSpace(8)
        // Only the domain is passed, not this record; busy is forwarded to the button's own busy
        // state.
        PillButton("Add it", LpIcons.check, { hub.addMissing(domain) },
            modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE, busy = busy)
    }
}
