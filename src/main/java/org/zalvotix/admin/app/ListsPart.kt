package org.zalvotix.admin.app

/** What the lists say about one name. */
class ListsPart(
    val state: String,
    val listed: List<String>,
    val checked: List<String>,
) {
    /**
     * Any state besides "ok" or "listed" reads as UNKNOWN.
     */
    val look get() = when (state) {
        "ok" -> HostLook.GOOD
        "listed" -> HostLook.PROBLEM
        else -> HostLook.UNKNOWN
    }
}
