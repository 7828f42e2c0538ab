package org.zalvotix.admin.domains

/** One place where names and records live: it lists the domains reachable through it, and reads
 *  or changes the records those domains hold. */
interface DnsHost {
    /** The host's key. */
    val id: String

    /** Who it is, as the page names them. */
    val name: String

    /** Whether this host serves records of this type. */
    fun supports(type: String): Boolean

    /** Keys of records the host holds for itself; by default every read-only record. */
    fun protectedKeys(zone: HostZone): Set<String> = zone.readOnly.map { it.key }.toSet()

    /** The domains this host answers for and this account can reach. */
    fun domains(): List<HostDomain>

    /** The zone of a domain. */
    fun read(domain: String): HostZone

    /** Write the changes to a domain's zone. */
    fun write(domain: String, changes: List<Change>)

    /** The changes worth stopping over; none by default. */
    fun conflicts(zone: HostZone, changes: List<Change>): List<String> = emptyList()

    /** Start DNS for a domain; by default the host cannot. */
    fun createZone(domain: String): ZoneMake =
        ZoneMake.Unavailable(
            "$name cannot start DNS for a domain it did not register. Add the domain on " +
            "$name's website, then come back.",
            null,
        )

    /** The nameservers assigned to a domain; none by default. */
    fun nameservers(domain: String): List<String> = emptyList()
}
