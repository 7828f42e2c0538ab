package org.zalvotix.admin.api

/**
 * Shared group ids for pages and tabs. A group is just an id, so any text
 * works; this only spares typing it twice.
 */
object ExtGroup {
    /**
     * Changing a value here changes the group of every page using the constant.
     */
    const val TOP = "top"
    const val SETTINGS = "settings"
    const val EXTRAS = "Extras"
}
