package org.zalvotix.admin.install

/**
 * What is known about one domain name: the company it is registered at,
 * and the company and id of the DNS behind it.
 */
class DomainFacts(
    val domain: String,
    val registrar: String?,
    val dnsCompany: String?,
    val dnsId: String?,
    val failed: Boolean = false,
)
