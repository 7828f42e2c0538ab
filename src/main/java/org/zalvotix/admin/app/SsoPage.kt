package org.zalvotix.admin.app

/** A page opened for SSO, driven by scripts. */
interface SsoPage {
    /** The page's current URL. */
    val address: String?
    /** Runs [js] in the page, passing its result to [then]. */
    fun eval(js: String, then: (String) -> Unit): Boolean
    /**
     * Called once the page is no longer needed for sign-in.
     */
    fun close()
}
