package org.zalvotix.admin.vpn

/**
 * The "can't start right now" case. Android allows only one VPN at a time, and if another app is
 * set to Always-on it refuses new ones. This builds the message asking the user to turn that off.
 */
object VpnBlock {
    /** A denial faster than this is taken as the system's refusal rather than a dismissed dialog. */
    const val QUICK_MS = 1000L

    /**
     * The sentence to show when Android refused to start the VPN because another VPN app is on.
     *
     * @param app the other VPN app's name, or null if unknown
     * @param me the name shown for this app in the sentence
     * @return the message text
     */
    fun notice(app: String?, me: String = "ZalvoTix"): String {
        // A null, empty or whitespace-only name falls back to the generic wording, so "  " gives
        // "Another VPN app is on…".
        val a = app?.trim()?.takeIf { it.isNotEmpty() } ?: "Another VPN app"
        // The sentence names both apps, so the user can tell which VPN to switch off.
        return "$a is on (Android allows one at a time). If it's set to Always-on, Android won't let " +
            "$me start. Turn it off in VPN settings, then try again."
    }

    /**
     * Whether the denial came back almost at once, i.e. was refused by the system.
     *
     * @param elapsedMs elapsed time in milliseconds
     * @return true if [elapsedMs] is at least 0 and below [QUICK_MS]
     */
    fun refusedBySystem(elapsedMs: Long): Boolean = elapsedMs in 0 until QUICK_MS
}
