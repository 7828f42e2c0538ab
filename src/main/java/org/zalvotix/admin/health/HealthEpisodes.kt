package org.zalvotix.admin.health

/**
 * Outages tracked across polls. An episode stays open while the service is
 * down and ends once it has stayed up for [QUIET_MS].
 */
object HealthEpisodes {
    /** How long a service has to stay up before its episode ends. */
    const val QUIET_MS = 15 * 60_000L

    // Service -> when it recovered, or -1 while it is still down.
    fun parse(l: List<String>?) = (l ?: emptyList()).mapNotNull { e ->
        e.substringAfterLast('=', "").toLongOrNull()?.let { e.substringBeforeLast('=') to it }
    }.toMap()
    /**
     * Sorted so equal maps always encode to the same list, whatever their order.
     */
    fun encode(m: Map<String, Long>) = m.map { (id, t) -> "$id=$t" }.sorted()

    /**
     * One poll's worth for each tracked episode: still down stays open, just
     * back starts the quiet clock, back for [QUIET_MS] is finished. Returns the
     * new state and the ids whose episodes ended.
     */
    fun step(state: Map<String, Long>, down: Set<String>, now: Long): Pair<Map<String, Long>, List<String>> {
        val out = LinkedHashMap<String, Long>()
        val over = mutableListOf<String>()
        // Only ids already tracked are stepped; an id in down but missing from state is not added
        // here.
        state.forEach { (id, t) ->
            when {
                id in down -> out[id] = -1
                t < 0 -> out[id] = now                 // just came back: start the quiet clock
                // With QUIET_MS at 900000, back at 1000000 means the episode ends at any poll from
                // 1900000 on.
                now - t >= QUIET_MS -> over += id      // stayed back: the episode is over
                else -> out[id] = t
            }
        }
        return out to over
    }
}
