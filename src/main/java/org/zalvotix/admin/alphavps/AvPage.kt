package org.zalvotix.admin.alphavps

/** The browser page an [AlphaVpsSession] drives. */
interface AvPage {
    /** The page's current address, or null when it has none yet. */
    val address: String?

    /** Whether a page is still loading. */
    val loading: Boolean

    /** False once the window is closed. */
    val alive: Boolean

    /** Run [expr] in the page and return its result as text, or null for no value. */
    fun eval(expr: String): String?

    /** Point the page at [url]. */
    fun go(url: String)
}
