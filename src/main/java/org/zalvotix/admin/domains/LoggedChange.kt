package org.zalvotix.admin.domains

import kotlinx.serialization.Serializable

/**
 * One logged change: the record set before it ran and the one it left, either absent
 * where there was none.
 */
@Serializable
data class LoggedChange(
    val before: RRset? = null,
    val after: RRset? = null,
)
