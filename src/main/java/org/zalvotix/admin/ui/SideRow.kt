package org.zalvotix.admin.ui

import org.zalvotix.admin.model.Server

/** One row in the sidebar — either a group header or a server with its index and count. */
private sealed class SideRow {
    /**
     * A header row carries only the group name and no server.
     */
    class Group(val name: String) : SideRow()

    class Item(val s: Server, val index: Int, val count: Int) : SideRow()
}
