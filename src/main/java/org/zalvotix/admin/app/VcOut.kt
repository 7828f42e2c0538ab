package org.zalvotix.admin.app

/** Result of a vc exec: exit code and raw output. */
data class VcOut(
    val exit: Int,
    val out: String,
    val unreachable: Boolean = false,
    val refused: Boolean = false,
    val neverReached: Boolean = false,
    val onServer: Boolean = false,
) {
    /**
     * An unreachable result is never ok, even with exit 0; the other flags don't affect this.
     */
    val ok: Boolean get() = exit == 0 && !unreachable
    /** The last trimmed output line that starts with "{", or null if there is none. */
    fun json(): String? = out.lineSequence().map(String::trim)
        .filter { it.startsWith("{") }.lastOrNull()
}
