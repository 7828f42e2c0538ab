package org.zalvotix.admin.domains

/**
 * A registrar that can publish a DS record for a domain.
 */
interface DsRegistrar {
    /** A stable id for this registrar. */
    val id: String

    /** The registrar's display name. */
    val name: String

    /** Adds the DS described by [info] for [domain] and returns the registrar's answer. */
    fun addDs(domain: String, info: DnssecInfo): String
}
