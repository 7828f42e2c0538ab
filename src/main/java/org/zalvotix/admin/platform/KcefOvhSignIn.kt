package org.zalvotix.admin.platform

import org.zalvotix.admin.ovh.OvhSignIn
import org.zalvotix.admin.ovh.OvhSignInFlow

/**
 * Desktop [OvhSignIn]: sign-in over an embedded [KcefWebTabs] chromium page, available whenever
 * that engine is.
 */
class KcefOvhSignIn(
    private val tabs: KcefWebTabs = KcefWebTabs(),
) : OvhSignIn {
    override val available: Boolean get() = tabs.available
    override fun open(url: String, flow: OvhSignInFlow, inspect: Boolean): TerminalSession? =
        // Only https pages are opened.
        when {
            // Without the engine there is no session, and the caller gets null, the same as for a
            // non-https URL.
            !available ->
                null
            !url.startsWith("https://") ->
                null
            else -> KcefOvhPage(url, flow)
        }
}
