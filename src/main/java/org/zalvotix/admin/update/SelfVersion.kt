package org.zalvotix.admin.update

/**
 * Ordering for versions of the form `major.minor.patch` with an optional pre-release tag.
 */
object SelfVersion {

    /** Three decimal parts of up to six digits, and an optional pre-release tag. */
    private val RE = Regex("""^(\d{1,6})\.(\d{1,6})\.(\d{1,6})(?:-([0-9A-Za-z.-]{1,32}))?$""")

    /** Negative when [a] is older, positive when newer, 0 when equal, null when either is not valid. */
    fun compare(a: String, b: String): Int? {
        val p = RE.matchEntire(a.trim()) ?: return null
        val q = RE.matchEntire(b.trim()) ?: return null
        for (i in 1..3) {
            // At most six digits fit in an Int, and parts compare as numbers, so 1.10.0 is newer
            // than 1.9.0.
            val c = p.groupValues[i].toInt().compareTo(q.groupValues[i].toInt())
            if (c != 0) return c
        }
        val x = p.groupValues[4]
        val y = q.groupValues[4]
        // Two pre-release tags compare as plain strings, so "rc10" sorts before "rc2".
        return when {
            x == y -> 0
            // A release ranks above every pre-release of the same numbers.
            x.isEmpty() -> 1
            y.isEmpty() -> -1
            else -> x.compareTo(y)
        }
    }

    /**
     * A version that is not valid on either side never counts as newer.
     */
    fun isNewer(candidate: String, installed: String): Boolean =
        (compare(candidate, installed) ?: 0) > 0
}
