package org.zalvotix.admin.provider

/**
 * What a provider says when it refuses.
 *
 * [code] and [message] are the supplier's, as they came in its response.
 */
open class HostFailure(
    val code: Int,
    message: String,
    /**
     * Where to find out why, when the supplier said where. Null when it said
     * nothing.
     */
    val link: String? = null,
) : Exception(message)
