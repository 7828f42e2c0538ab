package org.zalvotix.admin.platform

/** Installation is off where there is no system to install into. */
object NoAppInstaller : AppInstaller {
    override val available = false
    override fun installed(pkg: String) = false
    /**
     * Does no work and never calls progress.
     */
    override fun install(app: PartnerApp, progress: (Float) -> Unit): String? = null
}
