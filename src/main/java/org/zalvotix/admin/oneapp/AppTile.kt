package org.zalvotix.admin.oneapp

/** An app in the account's library, as the relay lists it. */
class AppTile(
    val app: String,
    val title: String,
    val icon: String?,
    val address: String?,
    val signin: String,
) {
    /** `icon` only when it matches the relay's own icon path. */
    val serverIcon: String?
        get() = icon?.takeIf { ICON_PATH.matches(it) }

    companion object {
        /**
         * matches() covers the whole string, so any other query or trailing text drops the icon.
         */
        private val ICON_PATH = Regex("/lp/app/v1/apps/[a-z0-9_]{2,40}/icon(\\?v=[0-9a-f]{6,64})?")
    }
}
