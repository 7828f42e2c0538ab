package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

// Derived per-domain fields.
class DomainRow(
    val name: String,
    val registrar: String?,
    val editHost: String?,
    val live: LiveFacts?,
    val dnssec: Boolean?,
    val dsNote: String?,
    val expires: String?,
    val daysLeft: Int?,
    val autoRenew: Boolean?,
    val servers: List<Server>,
    val manual: Boolean,
    val mail: Boolean,
    val privacy: Boolean?,
    val home: Server? = null,
    val alsoOn: List<Server> = emptyList(),
) {
    // Company from the live facts, if any.
    val answeredBy: String? get() = live?.let { it.company }
}
