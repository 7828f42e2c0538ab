/*
 * Immutable row of connection details, state and timestamps; its two computed properties derive
 * only from its own fields.
 */
package org.zalvotix.admin.app

data class VcCopyRow(
    val id: String,
    val name: String,
    val source: String,
    val app: String,
    val active: Boolean,
    val address: String,
    val port: Int,
    val certSha256: String,
    val state: String,
    val late: Boolean,
    val fetchedMs: Long?,
    val lastChangeMs: Long?,
    val lastError: String,
    val fetchFrom: String? = null,
) {
    /** The part of [name] before the " · " separator. */
    val serverName: String get() = name.substringBefore(" · ").trim()
    /**
     * A late row with state "ok" still gives false.
     */
    val ok: Boolean get() = state == "ok" && !late
}
