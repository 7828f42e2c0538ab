package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.TabKind
import org.zalvotix.admin.app.TermTab

/**
 * A tab's display title. Web tabs show their own title; task and terminal tabs are suffixed
 * with the name of their server when it is known.
 */
fun tabTitle(c: Controller, t: TermTab): String {
    if (t.kind == TabKind.WEB) return t.title
    val srv = c.servers.firstOrNull { it.id == t.serverId }?.name
    // Task "Backup" on server "db1" shows "Backup · db1"; an unknown server leaves the bare title.
    return if (t.task) t.title + (srv?.let { " · $it" }.orEmpty())
    else "Terminal" + (srv?.let { " · $it" }.orEmpty())
}
