package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.LaunchResult
import org.zalvotix.admin.platform.Launcher

/**
 * The Launcher in demo mode: only the given pretend apps are installed, no
 * terminals or browsers are listed, and launching a terminal or a URL
 * reports success without opening anything.
 */
class DemoLauncher(private val installed: Set<String>) : Launcher {
    override fun terminals(): List<String> = emptyList()
    override fun browsers(): List<String> = emptyList()

    /**
     * Reports success without running argv, so callers treat the launch as done.
     */
    override fun terminal(title: String, argv: List<String>, pref: String, env: Map<String, String>): LaunchResult =
        LaunchResult(true)

    override fun openUrl(url: String, appWindow: Boolean, pref: String): LaunchResult = LaunchResult(true)

    override fun bitwardenSocket(): String? = null
    override fun knownHostsUnlockPath(): String = "/demo/known_hosts_unlock"
    /**
     * Exact membership in the constructor's set; every other package counts as absent.
     */
    override fun installed(pkg: String): Boolean = pkg in installed
}
