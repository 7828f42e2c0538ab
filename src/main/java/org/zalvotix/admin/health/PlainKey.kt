/*
 * Holds one user's key entry, identified by user and fingerprint.
 */
package org.zalvotix.admin.health

class PlainKey(
    val user: String, val fingerprint: String, val type: String, val comment: String,
) { val id get() = "$user|$fingerprint" }
