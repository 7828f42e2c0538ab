package org.zalvotix.admin.web

/**
 * The page underneath the bar, as seen by the bar: where it is, and the one way anything is
 * done to it, by running javascript in it.
 */
interface FillPage {
    /** The page's current address, or null when unknown. */
    val address: String?
    /** Run [js] and hand its result to [then]; returns whether the script could be run. */
    fun eval(js: String, then: (String?) -> Unit): Boolean
}
