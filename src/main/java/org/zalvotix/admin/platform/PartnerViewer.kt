package org.zalvotix.admin.platform

/**
 * Who is watching, which decides what the page is.
 */
class PartnerViewer(
    val admin: Boolean,
    val serversKeepAppsPrivate: Boolean
) {
    companion object {
        /**
         * One shared instance: an admin whose servers keep apps visible.
         */
        val OWNER = PartnerViewer(admin = true, serversKeepAppsPrivate = false)
    }
}
