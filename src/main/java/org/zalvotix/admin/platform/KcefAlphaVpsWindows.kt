package org.zalvotix.admin.platform

import org.zalvotix.admin.alphavps.AlphaVpsView
import org.zalvotix.admin.alphavps.AlphaVpsWindows

/**
 * Opens AlphaVPS panel pages in kcef windows; nothing is opened when kcef is unavailable
 * or the URL is not https.
 */
class KcefAlphaVpsWindows(
    private val tabs: KcefWebTabs = KcefWebTabs(),
) : AlphaVpsWindows {
    override val available: Boolean get() = tabs.available

    /**
     * Only the https scheme is checked here. Host checks apply to later script runs and loads.
     */
    override fun open(url: String): AlphaVpsView? =
        if (available && url.startsWith("https://")) KcefAlphaVpsPage(url) else null
}
