package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * A domain managed through an **external DNS provider**.
 */
@Serializable
data class ManagedDomain(
    val name: String,                       // the apex domain, e.g. "example.com"
    val dnsProvider: String? = null,        // DNS host ("Cloudflare")
    val registrar: String? = null,          // where it's registered
    val mail: Boolean = false,              // requested a mail server
    val mailServerId: String? = null,       // the in-app mail server, if created
    val serverIds: List<String> = emptyList(),  // servers you've attached this domain to
    val zone: String? = null,               // DNS zone id
)
