/*
 * Holds one company's mail policy, with the page and date it was checked against.
 */
package org.zalvotix.admin.app

class CompanyMailFact(
    val policy: MailPolicy,
    /** The date the policy was checked against [url]. */
    val checked: String,
    val url: String,
)
