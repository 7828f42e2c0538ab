package org.zalvotix.admin.vpn

import org.zalvotix.admin.brand.Brand

/**
 * Small pure decisions used by the VPN work, kept free of Android types.
 */
object VpnWork {

    /**
     * Whether anything was kept: true if any offers were handed over, or if [readyJson] is neither
     * blank nor an empty JSON list.
     *
     * @param readyJson the JSON list remaining afterwards
     * @param handedOver the count of offers handed over
     */
    fun anyKept(readyJson: String?, handedOver: Int): Boolean =
        handedOver > 0 || (!readyJson.isNullOrBlank() && readyJson.trim() != "[]")

    /** Whether the slot may be taken; true when [running] is not empty. */
    fun mayTakeSlot(running: List<NetSpec>): Boolean = running.isNotEmpty()

    /**
     * Maps an app-op mode to an answer.
     *
     * @param opMode the app-op mode, or null if unknown
     * @return true if the mode is 0 (AppOpsManager.MODE_ALLOWED), false for any other mode, null when
     * [opMode] is null
     */
    fun allowedBy(opMode: Int?): Boolean? = opMode?.let { it == 0 }

    /** The display name for [pkg]: "LibreVPN" for the VPN package, otherwise the brand name. */
    fun appName(pkg: String): String = if (pkg == VpnControl.VPN_PKG) "LibreVPN" else Brand.name
}
