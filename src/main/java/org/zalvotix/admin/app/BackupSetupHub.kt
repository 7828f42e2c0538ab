/*
 * Sets up a backup server in three steps and exposes Compose state that shows the progress. The
 * steps are to store its credentials in the vault, run the backup CLI over SSH with a JSON
 * document, then probe that the server answers as a backup server. Each call to run rebuilds the
 * three rows and moves each one from WORKING to DONE. On the first failure, fail marks that row
 * FAILED and copies the reason into message. The running flag stops a second run from starting
 * while one is still going.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretKind

class BackupSetupHub(private val c: Controller) {

    /**
     * Rows are rebuilt in the fixed order keep, setup, check, because run addresses them as
     * rows[0], rows[1] and rows[2].
     */
    val rows = mutableStateListOf<KindRow>()
    var running by mutableStateOf(false)
    var message by mutableStateOf("")
    var done by mutableStateOf(false)
    var tooOld by mutableStateOf(false)
    val failed: Boolean get() = rows.any { it.state == LinkStep.State.FAILED }

    /**
     * The key depends only on the server id, so a later run for the same server finds the record
     * an earlier run saved.
     */
    fun vaultId(s: Server) = "librebackup:${s.id}"

    /** A fresh random master passphrase to offer the operator. */
    fun suggestMaster(): String =
        Passwords.generate(c.p.crypto, 24)

    /**
     * first throws if no row has this id, so only the three ids that run adds may be passed. It
     * returns why so that callers can write return fail(...).
     */
    private fun fail(id: String, why: String): String {
        rows.first { it.id == id }.run { state = LinkStep.State.FAILED; note = why }
        message = why
        return why
    }

    /**
     * Non-JSON input gives (false, ""). ok needs the primitive's content to be exactly "true", so
     * {"ok":true} passes and {"ok":"yes"} does not.
     */
    fun answer(out: String): Pair<Boolean, String> {
        val obj = LpCli.json(out) ?: return false to ""
        val ok = (obj["ok"] as? JsonPrimitive)?.content == "true"
        val err = (obj["error"] as? JsonPrimitive)?.content ?: ""
        return ok to err
    }

    fun script(doc: JsonObject): String {
        // The document goes up on stdin through a quoted here-doc, so the
        // shell doesn't expand it; the CLI reads it.
        val wire = doc.toString()
        // The fixed PATH and C locale keep the English "usage:" and "invalid choice" texts that
        // run matches. sudo -n fails rather than prompting. The final echo carries the exit code
        // that run reads with its regex.
        return "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "command -v librebackup >/dev/null 2>&1 || { echo lb-no-cli; exit 127; }\n" +
            "\$S librebackup setup run <<'LP_SETUP_JSON'\n$wire\nLP_SETUP_JSON\n" +
            "echo \"lb-setup-rc=\$?\"\n"
    }

    /**
     * Returns null on success, otherwise a message for the operator.
     */
    suspend fun run(bs: Server, master: String): String? {
        if (running) return "Already working."
        rows.clear()
        rows += KindRow("keep", "Keep the passwords in LibreVault")
        rows += KindRow("setup", "Set up ${bs.name}")
        rows += KindRow("check", "Check that it answers")
        message = ""; tooOld = false; done = false; running = true
        try {
            if (!c.hasSsh(bs))
                return fail("keep", "${bs.name} needs an SSH login here.")
            if (master.length < 12)
                return fail("keep", "The master passphrase needs at least 12 characters.")

            // Keep them before they are used, and prove the save by reading it
            // back. A record already in the vault is reused as it is.
            rows[0].state = LinkStep.State.WORKING
            // A stored record wins over the master passed in, so a repeat run sends the same
            // credentials. A field missing from the record falls back separately, to a new
            // password or to master.
            val existing = c.secrets.get(SecretKind.COMPANY_KEY, vaultId(bs))
            val admin = existing
                ?.let { LpCli.json(it)?.get("password") as? JsonPrimitive }?.content
                ?: Passwords.generate(c.p.crypto, 24)
            val masterUsed = existing
                ?.let { LpCli.json(it)?.get("master") as? JsonPrimitive }?.content
                ?: master
            val kept = buildJsonObject {
                put("admin", "admin")
                put("password", admin)
                put("master", masterUsed)
            }.toString()
            // Only a new record is saved, and the step counts as kept only if save returns true
            // and the read-back is non-null.
            if (existing == null &&
                (!c.secrets.save(SecretKind.COMPANY_KEY, vaultId(bs), kept) ||
                    c.secrets.get(SecretKind.COMPANY_KEY, vaultId(bs)) == null))
                return fail("keep", LibreVaultNeeded.line(c.secrets.status))
            rows[0].state = LinkStep.State.DONE; rows[0].note = "Saved, and read back"

            // Drive it. Every field that names something travels as a value in
            // the document, so nothing an operator types is shell.
            rows[1].state = LinkStep.State.WORKING
            val doc = buildJsonObject {
                put("display_name", bs.name.take(60))
                put("username", "admin")
                put("password", admin)
                put("master", masterUsed)
                put("access", "vpn")
            }
            val r = c.caps.run(bs, script(doc), 240)
            if ("lb-no-cli" in r.out)
                return fail("setup", "LibreBackup isn't installed on ${bs.name}.")

            val rc = Regex("lb-setup-rc=(\\d+)").find(r.out)
                ?.groupValues?.get(1)?.toIntOrNull()
            // Only the first line that starts with "{" after trimming is parsed. If no line does,
            // the result is (false, "").
            val (ok, err) = answer(r.out.lineSequence().firstOrNull {
                it.trimStart().startsWith("{")
            } ?: "")
            // A server that was already set up counts as success, so a repeat run goes on to the
            // check.
            if (ok || "already been completed" in err) {
                rows[1].state = LinkStep.State.DONE
            } else if (rc == 2 || "invalid choice" in r.out || "usage:" in r.out) {
                tooOld = true
                return fail("setup", "This LibreBackup is too old to be set up from here. " +
                    "Update it, or finish its setup in a browser.")
            } else {
                // Without an error field, the message is the last non-blank line that is not an
                // lb- marker, cut to 160 characters. For example, "Permission denied" followed by
                // "lb-setup-rc=1" gives "Permission denied".
                val msg = err.ifBlank {
                    r.out.lineSequence().map { it.trim() }
                        .lastOrNull { it.isNotBlank() && !it.startsWith("lb-") }
                        ?.take(160) ?: "The setup didn't finish."
                }
                return fail("setup", msg)
            }

            rows[2].state = LinkStep.State.WORKING
            c.caps.probe(bs, true)
            val capabilities = c.caps.of(bs)
            // Null capabilities, or a backupServer value that is not true, both fail the check.
            if (capabilities?.backupServer != true)
                return fail("check", "${bs.name} doesn't answer as a LibreBackup yet.")
            rows[2].state = LinkStep.State.DONE

            done = true; message = "${bs.name} is set up."
            return null
        } catch (e: Exception) {
            // Only the exception's class name is shown. The finally block resets running on this
            // path and on every early return.
            return "Something went wrong (${e::class.simpleName})."
        } finally { running = false }
    }
}
