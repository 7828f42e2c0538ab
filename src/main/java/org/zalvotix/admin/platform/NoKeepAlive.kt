package org.zalvotix.admin.platform

/** No background to keep where there is no system to put an app in one. */
object NoKeepAlive : KeepAlive {
    /**
     * Each call returns a new hold whose update and close do nothing.
     */
    override fun hold(title: String, text: String): KeepAlive.Hold = object : KeepAlive.Hold {
        override fun update(text: String) {}
        override fun close() {}
    }
}
