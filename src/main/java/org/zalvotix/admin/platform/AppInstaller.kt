package org.zalvotix.admin.platform

/** Installs a [PartnerApp] on this platform. */
interface AppInstaller {
    val available: Boolean
    /**
     * Looks up by package name alone, not by a [PartnerApp].
     */
    fun installed(pkg: String): Boolean
    /** Returns null on success, else an error message. */
    fun install(app: PartnerApp, progress: (Float) -> Unit): String?
}
