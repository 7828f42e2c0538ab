package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Amber count badge showing the settingsNeeds count.
@Composable
internal fun SettingsCountBadge(settingsNeeds: Int, modifier: Modifier) {
    // The count passes through unchanged; only the amber color is fixed here.
    CountBadge(settingsNeeds, Lp.amber, modifier)
}
