package org.zalvotix.admin.contabo

/** The four credentials Contabo asks for. */
class ContaboKeys(
    val clientId: String,
    val clientSecret: String,
    val user: String,
    val password: String
)
