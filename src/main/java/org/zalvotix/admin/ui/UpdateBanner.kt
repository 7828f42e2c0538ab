package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.update.UpdateWatcher

// The **Update** strip shown while `UpdateWatcher` has an offer. It fills the full width with
// a green tint and reads as a single row: a one-line title on a wide window, a compact two-line
// title when the window is narrower than 480dp. The × hides it through `UpdateWatcher.hide()`;
// the button calls `UpdateWatcher.update(…)` and spins with "Updating…" while `working`.
// The status line shows the error, the download percentage, or that the update is ready.
@Composable fun UpdateBanner(w: UpdateWatcher, modifier: Modifier = Modifier) {
    // With no offer, nothing is drawn.
    val offer = w.offer ?: return
    val scope = rememberCoroutineScope()
    val statusLine = when {
        // An error outranks both the progress and the ready text.
        w.error != null -> w.error
        // The percentage shows only while progress is strictly inside 1–99%, so a start or finish
        // value shows no line. toInt truncates, so 0.456 reads "Downloading 45%".
        w.working && w.progress in 0.01f..0.99f -> "Downloading ${(w.progress * 100).toInt()}%"
        !w.working && w.ready -> "Downloaded and ready to install"
        else -> null
    }
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // The 480dp test uses the width given to this box, not the whole window.
        val narrow = maxWidth < 480.dp
        Row(Modifier.fillMaxWidth().iconBoxFill(Lp.green, RoundedCornerShape(16.dp)).padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            if (!narrow) { IconBadge(LpIcons.download, Lp.green, 30.dp); Spacer(Modifier.width(12.dp)) }
            Column(Modifier.weight(1f)) {
                if (narrow) {
                    Text("Update ready", color = Lp.ink, maxLines = 1, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                    Text("Version ${offer.version}", color = Lp.ink, maxLines = 1, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                } else {
                    Text("Update ready · Version ${offer.version}", color = Lp.ink, maxLines = 1, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                }
                if (statusLine != null) Text(statusLine, color = Lp.muted, maxLines = 3, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(8.dp))
            // The same update call serves both labels; only the text changes once ready.
            PillButton(if (w.ready) "Install" else "Update", LpIcons.download, { w.update(scope) }, Modifier, style = PillStyle.POSITIVE, compact = true, busy = w.working, busyLabel = "Updating…")
            // While working, the × is swapped for a spacer, so the banner cannot be hidden
            // mid-update and the row keeps its end gap.
            if (!w.working) TouchIconButton({ w.hide() }) { SmallIcon(LpIcons.close) } else Spacer(Modifier.width(8.dp))
        }
    }
}

// A small muted icon, for the banner's close button.
@Composable
private fun SmallIcon(icon: androidx.compose.ui.graphics.vector.ImageVector) {
    androidx.compose.material3.Icon(icon, null, tint = Lp.muted, modifier = Modifier.size(16.dp))
}
