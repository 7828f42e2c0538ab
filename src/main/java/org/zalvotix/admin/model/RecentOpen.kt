/*
 * Holds a kotlinx-serializable record pairing a string id with a Long value named at.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class RecentOpen(val id: String, val at: Long)
