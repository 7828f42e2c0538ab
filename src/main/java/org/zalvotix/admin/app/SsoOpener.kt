package org.zalvotix.admin.app

/**
 * Opens the SSO page at a URL, or returns null if it cannot be opened.
 */
fun interface SsoOpener {
    /**
     * A null return means no page was opened, so there is nothing to close.
     */
    fun open(url: String): SsoPage?
}
