package org.zalvotix.admin.domains

/**
 * What the resolvers returned for one name. [reached] tells whether an answer came back at all:
 * when it's false, nothing is known about whether the name exists.
 */
class Answer(
    val reached: Boolean,
    /** 0 is NOERROR; 3 (NXDOMAIN) means "does not exist". Only meaningful when [reached]. */
    val rcode: Int,
    val records: List<DnsRecord>,
) {
    /** The records of the given [type]. */
    fun of(type: String): List<DnsRecord> = records.filter { it.type == type }

    /**
     * True only when an answer came back holding no records at all; an unreached lookup is never
     * missing, and rcode is not consulted.
     */
    val missing: Boolean get() = reached && of("A").isEmpty() && records.isEmpty()
}
