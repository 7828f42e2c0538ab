/*
 * Carries one result's fields, and look maps "ok" to GOOD, "warn" to PROBLEM and any other state
 * to UNKNOWN.
 */
package org.zalvotix.admin.app

class PtrPart(val state: String, val ipv4: String, val name: String, val matches: Boolean, val detail: String) {
    val look: HostLook get() = when (state) { "ok" -> HostLook.GOOD; "warn" -> HostLook.PROBLEM; else -> HostLook.UNKNOWN }
}
