package org.zalvotix.admin.app

/**
 * Picks the last readable line out of command output: ANSI escapes are stripped, lines are
 * trimmed, and blank lines and lines containing [skip] are left out.
 */
object InviteLines {
    /**
     * Matches CSI sequences: ESC and '[', then parameter bytes, intermediate bytes and one final
     * byte.
     */
    private val ANSI = Regex("\u001B\\[[0-9;?]*[ -/]*[@-~]")

    /**
     * Returns null when every line is blank or skipped.
     */
    fun last(out: String, skip: String = "rc="): String? =
        out.lineSequence()
            .map { it.replace(ANSI, "").trim() }
            .filter { it.isNotBlank() && skip !in it }
            .lastOrNull()
            // Cap the length of the returned line.
            ?.take(220)
}
