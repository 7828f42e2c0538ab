package org.zalvotix.admin.safety

/**
 * The picture of everything LibreAdmin has connected to for this user.
 *
 * Empty lists mean those services are not configured.
 */
class World(
    val servers: List<ServerFact>,
    val domains: List<DomainFact>,
    /** companies that have buckets set up in Storage */
    val storage: List<String> = emptyList(),
    /**
     * The key only manages its own company's servers. A company with no server
     * in [servers] may hold data we simply cannot see from here, so only a
     * result that speaks for every company can be cleared.
     */
    val scoped: Boolean = false,
)
