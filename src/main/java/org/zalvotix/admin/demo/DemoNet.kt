package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.Net

/** The Net in demo mode: no TCP port is ever open. */
object DemoNet : Net {
    /**
     * Always false whatever the host, port or timeout, so every probe looks closed.
     */
    override fun tcpOpen(host: String, port: Int, timeoutMs: Int): Boolean = false
}
