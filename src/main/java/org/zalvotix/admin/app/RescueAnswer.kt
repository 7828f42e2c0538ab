package org.zalvotix.admin.app

import org.zalvotix.admin.platform.RunResult

/**
 * The reply to a rescue subcommand: the exit code plus the `LP:`-prefixed detail lines.
 */
class RescueAnswer(val exit: Int, val values: Map<String, String>) {

    fun v(k: String) = values[k].orEmpty()

    /** NOTE= — the one-line result or error. */
    val note: String get() = v("NOTE")

    companion object {
        fun of(r: RunResult): RescueAnswer {
            // The key is the text between "LP:" and the first '='; if a key repeats, the last line
            // wins.
            val values = r.out.lineSequence().map { it.trim() }
                .filter { it.startsWith("LP:") && '=' in it }
                .associate { it.substring(3, it.indexOf('=')) to it.substringAfter('=') }
            // A timeout reports exit -2, whatever code the process returned.
            return RescueAnswer(if (r.timedOut) -2 else r.exit, values)
        }
    }
}
