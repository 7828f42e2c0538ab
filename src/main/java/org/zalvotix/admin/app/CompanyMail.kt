/*
 * Looks up a company's mail restriction, together with its source page and check date, from a
 * fixed table keyed by company id.
 */
package org.zalvotix.admin.app

/**
 * Per-company mail restrictions, each cited to the page that states it
 * and the date it was checked.
 */
object CompanyMail {
    val table: Map<String, CompanyMailFact> = mapOf(

        "hetzner-cloud" to CompanyMailFact(
            policy = MailPolicy.ON_REQUEST,
            checked = "2026-11-14",
            url = "https://docs.hetzner.com/cloud/servers/faq/",
        ),

        "digitalocean" to CompanyMailFact(
            policy = MailPolicy.BLOCKED,
            checked = "2026-11-14",
            url = "https://docs.digitalocean.com/support/why-is-smtp-blocked/",
        ),
    )
    /**
     * A null id, or one not in the table, gives null.
     */
    fun of(companyId: String?): CompanyMailFact? = companyId?.let { table[it] }
}
