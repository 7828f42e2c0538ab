package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.app.DnsZoneHub

/** The "Read again" text button, hidden while a read is busy. */
internal class DnsRecordsRefresh(
    private val busy: Boolean,
    private val hub: DnsZoneHub,
    private val domain: String,
) {
    @Composable operator fun invoke() {
        if (busy) return
        // Keyed on hub and domain, so the button keeps one lambda until either changes.
        val refresh = remember(hub, domain) { { hub.load(domain) } }
        RefreshButton("Read again", onClick = refresh)
    }
}
