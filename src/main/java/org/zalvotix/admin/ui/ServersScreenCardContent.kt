/*
 * Draws the servers card: a title row with an Add action, optional filters, a note when nothing
 * matches, and then one draggable list per group. All inputs come from constructor values, and
 * Content must run inside a Column. Drag moves go back to the controller. Scrolling during a drag
 * uses the shared list state and viewport.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Role
import org.zalvotix.admin.model.Server

/**
 * Each entry in groups pairs an optional title with its servers; a null title gets no section
 * heading.
 */
internal class ServersScreenCardContent(
    private val showFilters: Boolean,
    private val showSearch: Boolean,
    private val controller: Controller,
    private val roles: List<Role>,
    private val hidden: Set<Role>,
    private val off: Set<Role>,
    private val noRows: Boolean,
    private val groups: List<Pair<String?, List<Server>>>,
    private val mine: Boolean,
    private val listState: LazyListState,
    private val addMenu: MutableState<Boolean>,
    private val viewport: MutableState<Rect?>
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(LpIcons.server, Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            Text("Servers", Modifier.weight(1f).semantics { heading() }, style = MaterialTheme.typography.titleMedium)
            if (!controller.memberMode) {
                PillButton("Add", LpIcons.plus, {
                    // When invites are not available, Add opens the installer instead of the add
                    // menu.
                    if (inviteAvailable(controller)) addMenu.value = true else controller.installer.open()
                }, Modifier, PillStyle.PRIMARY, compact = true)
            }
        }
        if (showFilters || showSearch) {
            VSpace(10)
            FiltersBox(controller, roles, hidden, off, showFilters, showSearch)
        }
        if (noRows) {
            VSpace(10)
            NoteLine(
                text = if (off.isNotEmpty() && controller.search.isEmpty()) "No server of this kind." else "No server matches.",
                color = Lp.muted, icon = LpIcons.search
            )
        }
        // In grid layout, the header, filters and note are still drawn, but the per-group lists
        // are skipped.
        if (Layouts.grid) return
        for ((g, list) in groups) {
            // Headings appear only in mine mode, and only for groups whose name is not null.
            if (mine && g != null) { VSpace(8); SectionTitle(g, LpIcons.folder) }
            VSpace(Dim.headerGap.value.toInt())
            val ids = list.map { it.id }
            ReorderColumn(
                ids = ids,
                gap = Dim.rowGap,
                onMove = { moved, position -> controller.reorderServers(moved, ids, position) },
                viewport = { viewport.value },
                scrollBy = { delta -> listState.dispatchRawDelta(delta) },
            ) { id ->
                val s = list.first { it.id == id }
                key(s.id) {
                    ServerCard(
                        s, controller,
                        dragHandle = Modifier.then(Modifier)
                    )
                }
            }
            // A 160 dp spacer follows each group, including the last one.
            Spacer(Modifier.height(160.dp))
        }
    }
}
