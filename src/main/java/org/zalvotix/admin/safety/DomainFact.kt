package org.zalvotix.admin.safety

/** A domain we hold credentials for. */
class DomainFact(
    val name: String,
    val registrar: String?,
    val dns: String?,
    /** servers this domain's DNS is hosted on */
    val serverIds: List<String> = emptyList(),
)
