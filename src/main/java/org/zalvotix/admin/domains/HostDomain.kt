package org.zalvotix.admin.domains

/**
 * A domain as a host reports it: whether it is registered there and whether the host
 * serves its DNS. The fields after [hostsDns] are left null or empty when unknown.
 *
 * [ds] holds the domain's DS records, one line each.
 */
class HostDomain(
    val name: String,
    val registered: Boolean,
    val hostsDns: Boolean,
    val expires: String? = null,
    val autoRenew: Boolean? = null,
    val dnssec: Boolean? = null,
    val ds: List<String> = emptyList(),
    val privacy: Boolean? = null,
)
