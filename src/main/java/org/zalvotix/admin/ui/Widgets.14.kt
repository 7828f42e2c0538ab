package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.model.Server

val LocalSectionSwitcher: ProvidableCompositionLocal<Boolean> = compositionLocalOf<Boolean> { false }

/** True inside the content of an [EntryBox]. */
val LocalInEntry: ProvidableCompositionLocal<Boolean> = compositionLocalOf<Boolean> { false }

/**
 * True where an enclosing layout owns the spacing between entries; an [EntryBox] then adds
 * no top gap of its own.
 */
val LocalGapsOwned: ProvidableCompositionLocal<Boolean> = compositionLocalOf<Boolean> { false }

/**
 * An entry: a full-width, glass-inset box for a list row or a form view.
 *
 * Before it goes a top gap: [Dim.HeaderGap] when it is the [first] entry, else [Dim.RowGap].
 * No gap is added when [gap] is false or an enclosing layout owns the gaps (see
 * [LocalGapsOwned]). The content sees [LocalInEntry] as true.
 */
@Composable
fun EntryBox(
    first: Boolean = false,
    modifier: Modifier = Modifier,
    gap: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val gapTop = if (gap && !LocalGapsOwned.current) {
        if (first) Dim.HeaderGap else Dim.RowGap
    } else {
        // Padding of zero keeps the same Box and Column structure whether or not a gap is drawn.
        0.dp
    }
    // The gap is padding on the outer Box, not on the caller's modifier, so the glass inset and
    // any background the caller adds cover only the Column and never reach into the gap.
    Box(modifier = Modifier.fillMaxWidth().padding(top = gapTop)) {
        Column(
            modifier = modifier.fillMaxWidth().insetGlass().padding(horizontal = 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // Only the content sees LocalInEntry as true; EntryBox itself reads LocalGapsOwned
            // from the enclosing scope.
            CompositionLocalProvider(LocalInEntry provides true) { content() }
        }
    }
}

/**
 * A row in a list of similar entries, set in an [EntryBox]: the [icon] (or the app's logo),
 * the free-form [lines] and an optional [chip]; pass null for no chip.
 */
@Composable
fun ListRowItem(
    icon: ImageVector,
    tint: Color,
    first: Boolean,
    chip: (@Composable () -> Unit)? = null,
    appId: String? = null,
    // With an appId that has an icon on the server, the app's logo is drawn; else the icon.
    serverId: String? = null,
    server: Server? = null,
    lines: @Composable ColumnScope.() -> Unit,
) {
    EntryBox(first = first) {
        // hasAppIcon is called only when appId is non-null; with a null appId the plain icon is
        // drawn.
        val logo = appId != null && hasAppIcon(serverId, appId)
        RowLayout(
            logo,
            false,
            { ListRowItemContent(server, logo, serverId, appId, icon, tint) },
            lines,
            chip,
        )
    }
}
