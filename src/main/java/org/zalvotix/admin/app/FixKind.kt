package org.zalvotix.admin.app

/** What the fix is working on, named so the page can say so. */
enum class FixKind(val doing: String, val done: String) {
    /**
     * doing is shown while this fix runs, done once it has worked.
     */
    ENGINE_BLOCKED("Looking at the other VPN app", "The other VPN app is out of the way"),
    ENGINE_ALLOW("Turning the VPN on", "The VPN is on"),
    NET_MISSING("Adding the private network again", "The private network is back"),
    NET_OFF("Switching the private network on", "The private network is switched on"),
    NET_SILENT("Waiting for the private network to answer", "The private network answers"),
    SIGN_IN("Signing in again", "Signed in"),
}
