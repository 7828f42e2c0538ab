package org.zalvotix.admin.api

/** Every page id the app paints by itself. */
object BuiltIn {
    /** The tabs your own server gets. */
    val serverTabs = listOf(
        "overview", "health", "people", "setup", "add", "domains", "keys", "costs",
        "hosting", "logins", "safety",
        "backups", "dashboards",
    )
    /** Affects every server, so it is neither a tab nor a server-detail card —
     *  it is a row on the Settings screen. */
    val settingsRows = listOf(
        "providers", "webaddresses", "unlinked", "checks", "foundation", "networks",
        "notifications", "updates", "applogins", "appearance", "permissions",
        "backup", "ssh", "opens", "about",
    )
    /** The handful of entries the navigation paints itself. */
    val sideEntries = listOf("notifications", "networks", "settings")

    /**
     * Each id is kept once: notifications and networks are both settings rows and side entries,
     * and the set holds one copy.
     */
    val ids: Set<String> = (serverTabs + settingsRows + sideEntries).toSet()
}
