package org.zalvotix.admin.alphavps

/** For platforms with no browser window to give: AlphaVPS sessions are not available. */
object NoAlphaVpsWindows : AlphaVpsWindows {
    override val available: Boolean = false

    override fun open(url: String): AlphaVpsView? = null
}
