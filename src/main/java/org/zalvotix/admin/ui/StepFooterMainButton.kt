package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/** The step's own primary action, shown only when [showMain] is set. */
@Composable
fun StepFooterMainButton(
    m: Modifier,
    showMain: Boolean,
    label: String,
    icon: ImageVector,
    onMain: () -> Unit,
    enabled: Boolean,
    busy: Boolean,
) {
    // When showMain is false nothing is emitted, so the footer gets no placeholder.
    if (showMain) {
        // Busy goes in with the fixed "Working…" text; PillButton decides how busy looks.
        PillButton(label, icon, onMain, m, PillStyle.FILLED, enabled = enabled, busy = busy, busyLabel = "Working…")
    }
}
