package org.zalvotix.admin.app

import org.zalvotix.admin.health.AttentionAction
import org.zalvotix.admin.model.Server

/** Runs the tool named by [t] for the app on [s], falling back to [app] when the action names none. */
suspend fun resolveTool(t: AttentionAction, hub: HealthHub, s: Server, app: String): String? {
    val name = t.tool ?: ""
    // A missing or blank tool name stops here, and nothing runs on the server.
    if (name.isBlank()) return "The server didn't say what to run."
    // The action's own app, when given, takes precedence over app.
    return hub.exec(s, app, "Working…", arrayOf("app", "tool", t.app ?: app, name), 180, "tool")
}
