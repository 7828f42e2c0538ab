package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.SettingsNeed

/**
 * The block of settings that still need attention, one entry per need.
 *
 * The rows are wrapped in [LocalGapsOwned] so they don't each carry their own
 * group separation; the parent Column's gaps space this block as a unit.
 *
 * This renders only the rows; the heading over them is declared at the call site.
 */
@Composable
internal fun ColumnScope.SettingsNeedsSection(
    needs: List<SettingsNeed>,
    controller: Controller,
) {
    CompositionLocalProvider(LocalGapsOwned provides true) {
        // Each need gets its own unhighlighted box, and an empty list draws no rows.
        needs.forEach { n -> EntryBox() {
            // Slots are marker, label, then value; only the value slot receives the controller.
            RowLayout(
                false,
                true,
                { NeedMarker() },
                { rowLabel(n) },
                { rowValue(n, controller) },
            )
        } }
    }
}
