/*
 * Places one extension tab row for a server in the caller's column. It passes the controller, the
 * server, the tab and the compact flag unchanged to ExtTabRow.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.api.ExtServerTab
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

private class ExtTabCardsContent(
    private val controller: Controller,
    private val server: Server,
    private val tab: ExtServerTab,
    private val compact: Boolean,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        ExtTabRow(controller, server, tab, compact)
    }
}
