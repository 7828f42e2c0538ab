package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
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

/** The mark that leads a waiting setting: a warning on an amber badge. */
@Composable
private fun NeedMarker() = IconBadge(LpIcons.warn, Lp.amber, 36.dp)

/** What waits, in the row's text column. */
@Composable
private fun rowLabel(n: SettingsNeed) =
    Text(n.text, color = Lp.strong, style = MaterialTheme.typography.bodyMedium)

/** The need's button; it opens the settings page that waits. */
@Composable
private fun rowValue(n: SettingsNeed, controller: Controller) =
    PillButton(n.button, null, { controller.openSettings(n.page) }, compact = true)
