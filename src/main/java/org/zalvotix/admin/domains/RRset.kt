/*
 * Serializable record set whose ttl defaults to 3600 when not given.
 */
package org.zalvotix.admin.domains

import kotlinx.serialization.Serializable

@Serializable
data class RRset(
    val name: String,
    val type: String,
    val ttl: Int = 3600,
    val values: List<String>
) {
    /**
     * Name "a" with type "b" gives "a|b".
     */
    val key: String get() = "$name|$type"
}
