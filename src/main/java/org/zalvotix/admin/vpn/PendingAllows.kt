package org.zalvotix.admin.vpn

/**
 * Requests that wait here until the director answers them by name, and only
 * that answer resumes them.
 *
 * SILENCE IS NEVER ASSENT: a forgotten note expires, and an expired note is
 * swept by the next call. Separately, a person who was DECLINED cools down for
 * a while, so the same question cannot be re-asked on a loop.
 *
 * The waiting room is bounded by [MAX].
 */
class PendingAllows(
    /** Every decision below is age against this clock. */
    private val clock: () -> Long,
    private val token: () -> String,
    /** How long the director has to answer before the note expires. */
    private val ttlMs: Long = 5 * 60_000L,
    /** After a NO, the door for that person stays quiet for a while. */
    private val coolMs: Long = 10_000L,
) {
    private class Pending(val token: String, val who: Candidate, val at: Long)

    private val waiting = LinkedHashMap<String, Pending>()

    /** Keyed like `waiting`: by the person, not the note. */
    private val declined = HashMap<String, Long>()

    @Synchronized
    private fun sweep() {
        val t = clock()
        /**
         * Strictly greater, so a note exactly ttlMs old still counts: with the default, a note
         * opened at 0 is still open at 300000 and gone at 300001.
         */
        waiting.values.removeAll { t - it.at > ttlMs }
        declined.values.removeAll { t - it > coolMs }
    }

    /**
     * Start a question for this person. Null when the door is cooling after a
     * no, or when too many people are already waiting.
     */
    @Synchronized
    fun open(who: Candidate): String? {
        sweep()
        if (who.key in declined) return null
        // Dropping the old note before the size check lets a person re-ask even when the room is
        // full, and their old token stops matching.
        waiting.remove(who.key) // one note per person, never duplicates
        if (waiting.size >= MAX) return null
        // A token is drawn only after every check passes.
        return token().also { waiting[who.key] = Pending(it, who, clock()) }
    }

    /** Whether a question for this person is still open. */
    @Synchronized
    fun waitingFor(key: String): Boolean {
        sweep()
        return key in waiting
    }

    /** Whether this person was declined and is still cooling down. */
    @Synchronized
    fun declinedNow(key: String): Boolean {
        sweep()
        return key in declined
    }

    /** The person behind a token — without taking them. */
    @Synchronized
    fun peek(token: String?): Candidate? {
        sweep()
        return waiting.values.find { it.token == token && token != null }?.who
    }

    /**
     * The director says yes, TO THIS ONE. The token is from the question. No
     * token, or an expired one, verifies nobody.
     */
    @Synchronized
    fun accept(token: String?): Candidate? {
        // peek sweeps first, so an expired token finds nobody here.
        val found = peek(token) ?: return null
        waiting.remove(found.key)
        return found
    }

    /** The director says no. The question is closed and the person is written
     *  down, so the question cools for them. */
    @Synchronized
    fun decline(token: String?) {
        val found = peek(token) ?: return
        waiting.remove(found.key)
        // Cooling runs from the time of the no, not from when the question was opened.
        declined[found.key] = clock()
    }

    companion object {
        /** Most people allowed to wait at once. */
        const val MAX = 4
    }
}
