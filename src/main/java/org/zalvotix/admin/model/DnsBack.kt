package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * A DNS record of a domain with its values before and after a change.
 */
@Serializable
data class DnsBack(val domain: String, val name: String, val type: String, val before: List<String>, val after: List<String>)
