/*
 * Shows the body of a download dialog. A failure shows only its message. Otherwise it shows a note
 * on the download, a progress bar and a text readout below it. Until downloading is true, the bar
 * runs indeterminately and the readout says "Starting…". After that, percent, on a 0–100 scale,
 * drives both the bar and the readout.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class WebViewerContent(
    private val failed: Boolean,
    private val message: String?,
    private val downloading: Boolean,
    private val percent: Float,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (failed) {
                // A null message shows as an empty line, so the failure row keeps its place.
                Text(message ?: "", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            } else {
                Text(
                    "A one-time download of about 120 MB from the official source, kept for next time.",
                    color = Lp.ink,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (downloading) {
                    // the readout ticks with the download
                    val progress = remember(percent) { { (percent.coerceIn(0f, 100f)) / 100f } }
                    // The bar takes a fraction, so percent is clamped to 0–100 and then divided by
                    // 100: 42.5 gives 0.425, and 150 gives 1.0.
                    LinearProgressIndicator(
                        progress = progress,
                        modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                        color = Lp.cyan,
                        trackColor = Lp.cyan.copy(alpha = 0.2f),
                    )
                } else {
                    // With no progress value given, this bar animates without a fixed fill until
                    // the first percent arrives.
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                        color = Lp.cyan,
                        trackColor = Lp.cyan.copy(alpha = 0.2f),
                    )
                }
                // toInt truncates, so 99.9 reads "99%". The readout is not clamped like the bar,
                // so 150 reads "150%".
                Text(
                    if (downloading) "${percent.toInt()}%" else "Starting…",
                    color = Lp.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
