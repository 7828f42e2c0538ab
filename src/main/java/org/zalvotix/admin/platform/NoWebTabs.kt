/*
 * WebTabs that is never available; open always returns null, so there is no session.
 */
package org.zalvotix.admin.platform

object NoWebTabs : WebTabs {
    override val available = false
    override fun open(title: String, url: String, beforeLoad: String?): TerminalSession? = null
}
