/*
 * Renders every server from the grouped list in one ServerGrid, flattening the groups in their
 * given order and dropping their String? labels.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

class ServersScreenGridItem(private val controller: Controller, private val groups: List<Pair<String?, List<Server>>>) {
    @Composable
    fun invoke(
        scope: LazyItemScope
    ) {
        // All servers of every group in one grid
        ServerGrid(controller, groups.flatMap { it.second })
    }
}
