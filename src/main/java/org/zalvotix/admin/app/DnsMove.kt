package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsCompany

/**
 * Did the zone's delegation actually move to the new DNS company?
 */
object DnsMove {
    /**
     * @param live the NS records the zone is actually pointed at.
     * @param expected the nameservers the zone should now point at; when
     *   not empty, every live nameserver must be one of them.
     * @param companyName the company the move was run INTO — the
     *   fallback check when [expected] is empty.
     */
    fun switched(live: List<String>, expected: List<String>, companyName: String): Boolean {
        // Without this guard, an empty list would pass the all() check below, since all() is true
        // on an empty list, so nothing live never counts as moved.
        if (live.isEmpty()) return false
        // Compare without case and without the trailing root dot, so "NS1.Example.com." matches
        // "ns1.example.com".
        val canon = live.map { it.lowercase().trim('.') }
        val cpool = expected.map { it.lowercase().trim('.') }
        // Live must be a subset of expected; extra expected names not yet live don't fail the
        // check.
        return if (cpool.isNotEmpty()) canon.all { it in cpool }
        else DnsCompany.of(live) == companyName
    }
}
