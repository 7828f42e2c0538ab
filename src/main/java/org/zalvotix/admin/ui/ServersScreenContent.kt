/*
 * Builds the servers screen as one scrolling column whose rows are picked from the controller's
 * state each time it recomposes. The rows come in a fixed order: running tasks, a setup draft to
 * resume, dashboard links, the empty state or the attention and update-all rows, the server list
 * and grid, extension pages, and the add row. Filter, search, grouping and scroll values from the
 * caller go straight to the server list.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Role
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

@Composable
fun ServersScreenContent(
    c: Controller, listState: LazyListState,
    showFilters: Boolean, showSearch: Boolean,
    roles: List<Role>, hidden: Set<Role>, off: Set<Role>,
    noRows: Boolean, groups: List<Pair<String?, List<Server>>>,
    mine: Boolean, viewport: MutableState<Rect?>
) {
    LazyColumn(
        Modifier.fillMaxSize().then(if (c.servers.isEmpty()) Modifier.scrollFade(listState) else Modifier),
        state = listState,
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Member mode never shows running tasks, so the scan over every server is skipped.
        val running = if (c.memberMode) false
            else c.servers.any { c.runningTasks(it).isNotEmpty() }
        if (running) item(key = "running") { RunningTasksItem(c) }
        // The draft row stays hidden while the installer is active.
        if (c.settings.setupDraft != null && !c.installer.active) {
            item(key = "resume") { ResumeDraftItem(c) }
        }
        loneDashboard(c)?.let { lone -> item(key = "lone-dashboard") { LoneDashboardItem(c, lone) } }
        // Several dashboards are listed on their own page.
        c.pair.allDashboards().size.takeIf { it > 1 }?.let { n -> item(key = "dashboards") {
            PageRow(LpIcons.grid, "Your dashboards", plural(n, "dashboard"), onClick = { c.go(Screen.Dashboards) })
        } }
        // In member mode the attention and update-all rows are never added.
        if (c.servers.isEmpty()) item(key = "empty") { EmptyServersItem(c) }
        else if (!c.memberMode) {
            val total = NeedsCount.totalAll(c)
            // A total of 0 hides this row.
            if (total > 0) item(key = "needs") { NeedsAttentionItem(c, total) }
            item(key = "update-all") { UpdateAllRow(c) }
        }
        if (c.servers.isNotEmpty()) {
            item(key = "servers") { ServerListItem(c, showFilters, showSearch, roles, hidden, off, noRows, groups, mine, listState, viewport) }
        }
        // grid view of the servers, placed after the list and before ext pages
        if (Layouts.grid && !noRows && c.servers.isNotEmpty()) {
            item(key = "server-grid") { ServerGridItem(c, groups) }
        }
        if (c.ext.topPages().isNotEmpty()) item(key = "extpages") { ExtPagesItem(c) }
        if (c.memberMode) item(key = "add") { AddServerItem(c) }
    }
}
