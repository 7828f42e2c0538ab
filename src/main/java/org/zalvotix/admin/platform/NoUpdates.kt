package org.zalvotix.admin.platform

/**
 * AppUpdates that is never available: check reports false, lastCheck is zero, offer and install
 * give null, later does nothing, and auto starts null.
 */
object NoUpdates : AppUpdates {
    override val available = false
    override fun check() = false
    override val lastCheck = 0L
    override fun offer(): Pair<String, String>? = null
    override fun install(progress: (Float) -> Unit): String? = null
    override fun later() {}
    override var auto: Boolean? = null
}
