package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.ProviderJob

// Details block of a provider card: privacy brief, server countries for the
// servers job, what the provider can do now and what is planned for later.
internal class ProviderCardDetails(
    private val info: ProviderInfo,
    private val job: ProviderJob,
) {
    @Composable
    fun ColumnScope.Content() {
        Brief(info.privacy, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
        // Country flags apply only to the servers job; an empty list would leave a blank row, so
        // it is skipped.
        if (job == ProviderJob.SERVERS && info.serversIn.isNotEmpty()) {
            FlagRow(info.serversIn)
        }
        // No check row when canNow has no entry for this job.
        info.canNow[job]?.let { IconRow(LpIcons.checkCircle, Lp.green, it) }
        // Skipped when empty, so a bare "Later: " never shows.
        if (info.planned.isNotEmpty()) {
            IconRow(LpIcons.clock, Lp.faint,
                "Later: " + info.planned.joinToString(", "))
        }
    }
}
