package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** What an app task does when it finishes. */
internal suspend fun Controller.finishTask(server: Server, code: Int, title: String, onDone: ((Int) -> Unit)?) {
    // Refresh the status first so the restart flag below is current.
    checkNow(server, false)
    // A server missing from status counts as not needing a restart.
    val need = status[server.id]?.restartNeeded == true
    say(
        if (code == 0) "Finished on ${server.name}." + if (need) " A restart is needed." else ""
        else "That didn't finish cleanly on ${server.name} (exit code $code).",
        error = code != 0,
    )
    activity.appTaskEnded(server, title, code == 0)
    // onDone receives the raw exit code, nonzero ones included.
    onDone?.invoke(code)
}
