package org.zalvotix.admin.update

/**
 * The engine's access to the platform it runs on.
 */
interface UpdateHost {

    /**
     * Current time. DesktopUpdateHost returns its clock, which defaults to
     * System.currentTimeMillis, in milliseconds since the epoch.
     */
    fun now(): Long

    /**
     * Fetches [url], returning the body or null on any failure.
     */
    fun fetch(url: String): String?

    /**
     * Where the updater keeps its saved state.
     */
    val store: UpdateStore

    /**
     * Whether Install can act right now. False by default.
     */
    fun ready(spec: UpdateSpec, offer: UpdateOffer): Boolean = false

    /** Tells the user that [version] is ready. */
    fun notifyReady(spec: UpdateSpec, version: String): Boolean

    /**
     * Throws away a prepared update. Does nothing by default.
     */
    fun discard(spec: UpdateSpec) {}

    /**
     * Installs the offered update, reporting through [progress]. Null on success,
     * otherwise a message for the user.
     */
    fun install(spec: UpdateSpec, offer: UpdateOffer, progress: (Float) -> Unit): String?
}
