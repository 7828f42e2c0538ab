package org.zalvotix.admin.install

import org.zalvotix.admin.app.Refusal
import org.zalvotix.admin.app.WantedRow
import org.zalvotix.admin.domains.CheckState

/**
 * One address as the page draws it: its seller, its DNS host, the records it
 * should have and how they were found.
 */
class WebAddressState(
    val domain: String,
    val seller: String?,
    val dnsHost: String?,
    val dnsHostId: String?,
    val linked: Boolean,
    /** Null when there are no records to show. */
    val records: List<WantedRow>?,
    val refusal: Refusal? = null,
    /** "site" | "email" | "parked". */
    val purpose: String = "site",
    /** LINK_READING while the records are being read, LINK_MISSING when they could not be. */
    val linkState: String? = null,
) {
    val parked get() = purpose == "parked"
    val emailOnly get() = purpose == "email"
    /**
     * A link is offered only with a known DNS host, no refusal, no read in progress or failed, and
     * not parked.
     */
    val canLink get() = dnsHostId != null && !linked && refusal == null && linkState == null && !parked
    /**
     * A differing record counts as bad only when owned; missing ones count regardless, and
     * accepted ones never count.
     */
    val bad get() = records.orEmpty().count { !it.accepted && (it.state == CheckState.MISSING || (it.state == CheckState.DIFFERENT && it.owned)) }
    /**
     * Email-only and parked addresses always count as pointed. Otherwise at least one A, AAAA,
     * CNAME or ALIAS record is needed, and null records give false.
     */
    val points get() = emailOnly || parked || records?.filter { it.edit.type in POINT }?.let { rs ->
        rs.isNotEmpty() && rs.all { it.accepted || it.state == CheckState.OK || (it.state == CheckState.DIFFERENT && !it.owned) }
    } ?: false
    /**
     * Only point-type records in state UNKNOWN make the address unchecked; other types are
     * ignored.
     */
    val unchecked get() = records.orEmpty().any { it.edit.type in POINT && it.state == CheckState.UNKNOWN }
    val onDesec get() = dnsHostId == "desec"

    /** Record groups worth improving on this address, plus one when the link needs attention. */
    val toImprove: Int get() = if (parked) 0 else WebAddresses.groups(this).count { !it.ok && !it.accepted && it.improve } +
        (if (canLink || refusal != null || linkState == LINK_MISSING) 1 else 0)

    companion object {
        val POINT = setOf("A", "AAAA", "CNAME", "ALIAS")
        val MAIL = setOf("MX", "TXT", "SRV")
        /** Wording the owner sees for the padlock setting. */
        const val PADLOCK = "Padlock protection"
        const val PADLOCK_INFO =
            "The padlock in the browser comes from Let's Encrypt. This setting tells every other " +
            "certificate company to refuse padlocks for your address, so nobody can get one to " +
            "pretend to be your site. Your site works without it; it's an extra lock."
        /** The address's records are being read. */
        const val LINK_READING = "reading"
        /** The records could not be read. */
        const val LINK_MISSING = "missing"
    }
}
