package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonObject

/**
 * The outcome of reading the server's status command.
 */
sealed class HealthRead {
    class Ok(val doc: HealthDoc) : HealthRead()
    class NeedsUpgrade(val installed: Boolean) : HealthRead()
    class Failed(val why: String) : HealthRead()

    companion object {
        /**
         * Order matters: a readable status doc wins even with a nonzero exit, and exit 255 is
         * ssh's own failure code.
         */
        fun of(exit: Int, out: String, now: Long, knownVersion: String? = null): HealthRead = when {
            // The server has no CLI installed at all.
            "lp-no-cli" in out -> HealthRead.NeedsUpgrade(false)
            else -> {
                val j = LpCli.json(out)
                when {
                    j != null && LpCli.schemaOf(j).startsWith("zalvotix.status/") ->
                        HealthRead.Ok(HealthDoc.parse(j, now))
                    exit == 255 -> HealthRead.Failed("Couldn't reach the server over SSH.")
                    // Already running a version that has this command: the answer itself is the problem.
                    knownVersion != null && LpCli.atLeast(knownVersion) ->
                        HealthRead.Failed("The server's answer wasn't understood.")
                    else -> HealthRead.NeedsUpgrade(true)
                }
            }
        }
    }
}
