/*
 * Holds a kotlinx-serializable resize record: server id, target, from, Long at, and state string.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class ResizeOrder(val serverId: String, val target: String, val from: String, val at: Long, val state: String)
