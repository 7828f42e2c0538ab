package org.zalvotix.admin.brand

/** A partner app: id, package, title and its certificate hashes. */
data class BrandPartner(
    val id: String,
    val pkg: String,
    val title: String,
    val certs: Set<String>,
)
