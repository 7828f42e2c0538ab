package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.KeyringAnswer

/**
 * The Backup Server's keyring, read and written through `librebackup keyring`
 * (get|put|delete|prev, all with --json). The answer carries the key text as
 * the tool returns it.
 */
object BackupKeyring {
    /** The keyring command on the server. */
    const val CMD = "librebackup keyring"

    /** op: "get"|"put"|"delete"|"prev"; [text]/[replaces] for put. */
    suspend fun ask(
        c: Controller,
        s: Server,
        op: String,
        text: String,
        replaces: String,
    ): AppResult<KeyringAnswer> {
        val r = c.caps.run(s, script(op, text, replaces), 60)
        // 255: the remote shell couldn't be reached
        if (r.exit == 255) return AppResult.Err("offline", "Can't reach it now.", retryable = true)
        // Every exit other than 255, non-zero ones included, is judged by the JSON body.
        return parse(op, r.exit, r.out)
    }

    internal fun parse(op: String, exit: Int, out: String): AppResult<KeyringAnswer> {
        // A JSON primitive's content, with a JSON null (or "null") read as absent.
        fun prim(j: JsonObject, k: String): String? =
            (j[k] as? JsonPrimitive)?.takeIf { it.content != "null" }?.content

        val j = LpCli.json(out)
        if (j == null) {
            // Exit 127 is the shell's command-not-found; the texts catch a tool that rejects the
            // keyring subcommand.
            if (exit == 127 || out.contains("not found") ||
                out.contains("invalid choice") || out.contains("unrecognized")
            ) return AppResult.Err("not_found", "This server is too old to keep it.", 404)
            return AppResult.Err("error", "The Backup Server's answer wasn't understood.")
        }
        val err = j["error"] as? JsonObject
        // ok:false or an "error" object is a refusal; only `changed` still
        // carries usable state.
        if ((j["ok"] as? JsonPrimitive)?.booleanOrNull == false || err != null) {
            // An ok:false with no error code falls through as a plain error.
            val code2 = err?.let { prim(it, "code") } ?: "error"
            return when (code2) {
                // Carries the current text, hash and time.
                "changed" -> AppResult.Ok(KeyringAnswer(
                    kept = true, text = prim(j, "text"),
                    hash = prim(j, "hash"), at = prim(j, "at"), conflict = true))
                "not_allowed" -> AppResult.Err("admin_only", "You are not an owner there.", 403)
                else -> AppResult.Err(code2, err?.let { prim(it, "message") } ?: "It didn't work.")
            }
        }
        // Anything but put and delete reads as get; a missing kept counts as not kept.
        return AppResult.Ok(when (op) {
            "put" -> KeyringAnswer(
                kept = true,
                text = null,
                hash = prim(j, "hash"),
                at = prim(j, "at"),
            )
            "delete" -> KeyringAnswer()
            else -> KeyringAnswer(
                kept = (j["kept"] as? JsonPrimitive)?.booleanOrNull ?: false,
                text = prim(j, "text"),
                hash = prim(j, "hash"),
                at = prim(j, "at"),
            )
        })
    }

    // text/replaces ride the <<'EOF' heredoc — never argv.
    private const val DOC = "LP_KEYRING_JSON"
    internal fun script(op: String, text: String, replaces: String): String {
        // A fixed PATH and the C locale keep the tool's messages in the form parse() matches on;
        // sudo -n fails rather than waiting at a password prompt.
        val pre = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n"
        return pre + when (op) {
            "delete" -> "\$S $CMD delete --json 2>&1\n"
            "put" -> {
                // put takes {text, replaces} through the doc — nothing rides argv.
                val payload = buildJsonObject {
                    // JsonPrimitive escapes quotes and newlines, so the payload is one line
                    // starting with "{" and can never end the quoted heredoc early.
                    put("text", JsonPrimitive(text))
                    put("replaces", JsonPrimitive(replaces))
                }.toString()
                "\$S $CMD put --json 2>&1 <<'$DOC'\n$payload\n$DOC\n"
            }
            "prev" -> "\$S $CMD prev --json 2>&1\n"
            else -> "\$S $CMD get --json 2>&1\n"
        }
    }
}
