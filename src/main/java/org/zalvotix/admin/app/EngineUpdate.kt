package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server

/**
 * Engine updates through the ZalvoTix CLI on the server:
 * `lp system maintenance engine-update`, read back through `--json`.
 *
 * A server with no CLI, or with one too old to know the command, doesn't fail
 * the job. That stays a per-server outcome, never a crash.
 */
object EngineUpdate {
    class Pkg(val name: String, val from: String, val to: String)
    class AppResult(val app: String, val ok: Boolean)

    class Doc(
        val state: String,
        val packages: List<Pkg>,
        val restartNeeded: Boolean,
        val apps: List<AppResult>,
        val message: String,
    ) {
        /** A run that has reached an end state. */
        val finished get() = state == "done" || state == "failed" || state == "nothing"
    }

    class Answer(val doc: Doc?, val error: String? = null, val needsNewer: Boolean = false)

    /**
     * A missing key, JSON null or non-primitive value all read as an empty string.
     */
    private fun JsonElement?.str(): String = (this as? JsonPrimitive)?.contentOrNull ?: ""

    /** Only the ZalvoTix engine-update schema counts; anything else gives null. */
    fun parse(out: String): Doc? {
        val o = LpCli.json(out) ?: return null
        // The prefix match accepts any schema version after the slash.
        if (!LpCli.schemaOf(o).startsWith("zalvotix.maintenance.engine-update/")) return null

        // Entries that aren't objects, and packages with a blank name, are dropped.
        val packages = (o["packages"] as? JsonArray).orEmpty().mapNotNull { el ->
            val p = el as? JsonObject ?: return@mapNotNull null
            Pkg(p["name"].str(), p["from"].str(), p["to"].str())
        }.filter { it.name.isNotBlank() }

        val apps = (o["apps"] as? JsonArray).orEmpty().mapNotNull { el ->
            val a = el as? JsonObject ?: return@mapNotNull null
            // A missing or non-boolean "ok" counts as a failed app.
            AppResult(a["app"].str(), (a["ok"] as? JsonPrimitive)?.booleanOrNull ?: false)
        }.filter { it.app.isNotBlank() }

        return Doc(
            state = o["state"].str(),
            packages = packages,
            restartNeeded = (o["restart_needed"] as? JsonPrimitive)?.booleanOrNull ?: false,
            apps = apps,
            message = o["message"].str(),
        )
    }

    /** Runs engine-update on [server], passing [flag] when it isn't blank. */
    suspend fun call(controller: Controller, server: Server, flag: String): Answer {
        val cmd = buildList {
            add("system"); add("maintenance"); add("engine-update")
            if (flag.isNotBlank()) add(flag)
            add("--json")
        }.toTypedArray()
        val r = controller.health.lp(server, *cmd, timeoutSec = if (flag.isBlank()) 150 else 60)
        // Parsed JSON wins over the exit code, so a run reporting "failed" still returns a Doc.
        parse(r.out)?.let { return Answer(it) }

        // Order matters: SSH failure (exit 255) and a missing CLI are ruled out before the
        // usage-text match for an older CLI.
        return when {
            r.exit == 255 -> Answer(null, "Couldn't reach ${server.name} over SSH.")
            r.out.contains("lp-no-cli") -> Answer(null, "ZalvoTix isn't on ${server.name}.")
            // An older ZalvoTix does not know this command.
            r.exit == 2 || r.out.contains("Unknown") || r.out.contains("Usage") ->
                Answer(null, "This needs a newer ZalvoTix on ${server.name}.", needsNewer = true)
            else -> {
                // Strips ANSI colour codes and keeps the last non-blank line, cut to 160
                // characters; empty output falls back to "didn't answer".
                val detail = r.out.lineSequence()
                    .map { it.replace(Regex("\u001B\\[[0-9;]*m"), "").trim() }
                    .lastOrNull { it.isNotBlank() }
                Answer(null, detail?.take(160) ?: "${server.name} didn't answer.")
            }
        }
    }
}
