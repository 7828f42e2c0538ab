package org.zalvotix.admin.domains

/** The mail settings of one domain. */
class MailSpec(
    val domain: String,
    val mailHost: String,
    val ipv4: String?,
    val ipv6: String? = null,
    val dkim: List<DkimKey> = emptyList(),
    val stsId: String = "20260101T000000",
    val ttl: Int = 3600,
    val postmaster: String = "postmaster@$domain",
)
