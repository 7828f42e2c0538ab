/*
 * Immutable holder of four strings; data class equality compares all four fields.
 */
package org.zalvotix.admin.vpn

data class Candidate(
    val key: String,
    val fingerprint: String,
    val name: String,
    val detail: String,
)
