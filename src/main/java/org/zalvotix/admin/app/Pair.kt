package org.zalvotix.admin.app

/**
 * What a paired device can do, read off the sections it was given.
 */
fun pairedCan(sections: List<String>, max: Int = 4): List<String> {
    val say = mapOf(
        "apps" to "Open its apps",
        "files" to "Browse its files",
        "vpn" to "Join its private network",
        "terminal" to "Open a terminal on it",
        "people" to "Look after who can sign in",
        "backups" to "Check its backups",
        "domains" to "Manage its domains",
        "notifications" to "Get its alerts",
        "unlock" to "Unlock its disk",
    )
    // Unknown sections are dropped and repeats removed, keeping the first max in order.
    // ["vpn","x","vpn","apps"] gives two lines. An empty result, including max 0, gives the
    // fallback line.
    return sections.mapNotNull { say[it] }.distinct().take(max).ifEmpty { listOf("See what the server gives you") }
}

/** What the app can always do with a server. */
fun basicCan(): List<String> = listOf(
    "See its health and security",
    "Look after its SSH keys",
    "See who has access",
    "Keep its keys in LibreVault",
)
