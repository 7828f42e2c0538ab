package org.zalvotix.admin.platform

/** Push is not available here. */
object NoPush : PushControl {
    override val available = false
    /**
     * Setting enabled only stores the value; nothing else reacts here.
     */
    override var enabled = false
    override fun states(): Map<String, String> = emptyMap()
    override fun refresh() {}
}
