package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject

import org.zalvotix.admin.health.LpCli

/**
 * Command-line contract for moving data between Vaultwarden and the LibreVault
 * server: `lp app tool <app> <tool> --json`, whose final receipt carries the
 * `zalvotix.vaultmove/1` schema.
 */
object VaultMoveCli {

    /**
     * answer() keeps only JSON objects whose "schema" equals this exact value; other objects in
     * the output are ignored.
     */
    const val SCHEMA = "zalvotix.vaultmove/1"

    /** The move an app commands, with both ends' human names. */
    fun directionOf(app: String): MoveDirection? = when (app) {
        "vaultwarden" -> MoveDirection(app, "move_to_librevault", "Vaultwarden", "LibreVault server", "librevault")
        "librevault" -> MoveDirection(app, "move_to_vaultwarden", "LibreVault server", "Vaultwarden", "vaultwarden")
        else -> null
    }

    /** The shell script that runs the move for [d], with stderr folded into stdout. */
    fun script(d: MoveDirection, timeoutSec: Int = 3600): String =
        "exec 2>&1\n" + LpCli.script(arrayOf("app", "tool", d.appId, d.toolId, "--json"), timeoutSec = timeoutSec)

    // Terminal escape sequences stripped from streamed output
    private val ANSI = Regex("\u001B\\[[0-9;?]*[A-Za-z]")

    /** One streamed line with terminal escapes stripped. */
    fun clean(line: String): String = ANSI.replace(line, "").trim()

    /** "Step i of N: message" -> (i, N, message), or null. */
    fun step(line: String): Triple<Int, Int, String>? {
        // Escapes are stripped first so colour codes cannot split the pattern; find allows text
        // before "Step".
        val m = STEP.find(clean(line)) ?: return null
        // toInt throws NumberFormatException for a count beyond Int range.
        return Triple(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].trim())
    }

    /**
     * E.g. "Step 2 of 5: Copying items" gives (2, 5, "Copying items"); the greedy last group takes
     * the rest of the line.
     */
    private val STEP = Regex("""Step (\d+) of (\d+): (.+)""")

    /** The last JSON object in [out] with this schema, or null. */
    fun answer(out: String): JsonObject? =
        MoveCli.objects(out).lastOrNull { MoveCli.str(it, "schema") == SCHEMA }

    /** True when the output shows the box does not know the move command. */
    fun tooOld(out: String): Boolean =
        "has no tool" in out || "lp-no-cli" in out || "Invalid app command" in out
}
