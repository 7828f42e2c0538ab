package org.zalvotix.admin.app

/** One piece of the outbound-reachability line. */
class OutboundPart(val state: String, val detail: String) {
    /**
     * Any state other than "ok" or "blocked", including empty, shows as UNKNOWN.
     */
    val look: HostLook
        get() = when (state) {
            "ok" -> HostLook.GOOD
            "blocked" -> HostLook.PROBLEM
            else -> HostLook.UNKNOWN
        }
}
