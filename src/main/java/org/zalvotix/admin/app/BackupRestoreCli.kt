package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server

/**
 * Lists and runs restores from a server's Backup Server, and removes sources there.  */
class BackupRestoreCli internal constructor(private val c: Controller) {
    val lines = mutableStateListOf<String>()
    var phase by mutableStateOf("idle")
    var forServer by mutableStateOf("")

    class Look(val runs: List<String>, val apps: List<String>, val error: String? = null)

    /**
     * What this app's Backup Server holds of [s]: the backup runs and the apps among them. Read by asking on the server being restored.
     *
     * A server that reaches its Backup Server over a private link reports that its restores are run from the Backup Server's side; that is told apart from a server that isn't paired at all.
     */
    suspend fun look(s: Server): Look {
        if (!c.hasSsh(s)) return lookBad(s.name + " has no SSH login here.")
        val r = c.caps.run(s, LpCli.script(arrayOf("backupserver", "snapshots", "--json"), 50), 65)
        if (r.out.contains("lp-no-cli")) return lookBad("ZalvoTix isn't on " + s.name + ".")
        // Both streams are searched, so each message is found whichever one it comes on.
        val all = r.out + "\n" + r.err
        // Recognise the messages that stop a restore before the parse below, which would only report them as "no document".
        if (all.contains("connected before restores")) {
            // A private-link source: its restores are run from the Backup Server's side.
            return lookBad(s.name + " is linked to its Backup Server over a private link, so its restores run from the Backup Server's side, not from " + s.name + ". Nothing is wrong; ask for the restore on the Backup Server.")
        }
        if (all.contains("not connected to a LibreBackup")) {
            return lookBad(s.name + " isn't paired to a Backup Server yet. Pair it first (server add --backup, or the Backups page).")
        }
        // The last object with a "state" key wins; if there is none, the whole output is tried as
        // one document.
        val doc = MoveCli.objects(all).lastOrNull { it["state"] != null } ?: LpCli.json(all)
        if (doc == null) {
            c.p.log("restore look " + s.name + ": no document (exit " + r.exit + "): " + all.take(300).replace('\n', ' '))
            return lookBad(s.name + " couldn't read what its Backup Server holds.")
        }
        if (MoveCli.str(doc, "state") == "error") {
            return lookBad(MoveCli.str(doc, "error").ifBlank { s.name + " couldn't read what its Backup Server holds." })
        }
        val runs = MoveCli.list(doc, "runs")
        if (runs.isEmpty()) return lookBad("The Backup Server holds no backup of " + s.name + " yet.")
        val labels = runs.map { run ->
            val time = MoveCli.str(run, "time").take(16).replace('T', ' ')
            val id = MoveCli.str(run, "run")
            val apps = MoveCli.list(run, "items").filter { MoveCli.str(it, "kind") == "app" }
                .joinToString(", ") { MoveCli.str(it, "name") }
            time + " (" + id + "): " + apps.ifBlank { "no apps" }
        }
        // Each app is listed once across all runs, in first-seen order.
        val apps = runs.flatMap { run ->
            MoveCli.list(run, "items").filter { MoveCli.str(it, "kind") == "app" }
                .map { MoveCli.str(it, "name") }
        }.distinct()
        return Look(labels, apps)
    }

    private fun lookBad(m: String): Look = Look(emptyList(), emptyList(), m)

    /** What one source has on the Backup Server: its repository size and its lines in the source list. */
    suspend fun sourceLook(bs: Server, source: String): String {
        // Accepts 3 to 40 lowercase letters, digits and hyphens, not starting or ending with a
        // hyphen; the name is pasted into the script and the grep pattern.
        if (!Regex("[a-z0-9][a-z0-9-]{1,38}[a-z0-9]").matches(source)) return "That source name isn't valid."
        // S holds "sudo -n" unless the script already runs as root.
        val s = """
            PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
            if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
            d=/var/lib/backupsink/data/$source; if [ -d "${'$'}d" ]; then echo "repository: ${'$'}(${'$'}S du -sh "${'$'}d" 2>/dev/null | cut -f1)"; else echo 'repository: none'; fi
            ${'$'}S librebackup source list 2>&1 | grep -w -- '$source' | head -3
        """.trimIndent() + "\n"
        val r = c.caps.runAdmin(bs, s, 60)
        val out = r.out.trim()
        return out.ifBlank { "Nothing is known about " + source + " there." }
    }

    /**
     * Remove a source from the Backup Server by asking the CLI to do it. Returns null on success or the reason it didn't. With [purge] its repository goes too.
     *
     * The name is checked here as well, because it goes into the script.
     */
    suspend fun removeSource(bs: Server, source: String, purge: Boolean): String? {
        if (!Regex("[a-z0-9][a-z0-9-]{1,38}[a-z0-9]").matches(source)) return "That source name isn't valid."
        // With --purge the CLI asks for confirmation; answer it with the source name.
        val answer = if (purge) "printf '%s\\n' '" + source + "' | " else ""
        val s = """
            PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
            if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
            $answer${'$'}S librebackup source remove '$source'${if (purge) " --purge" else ""} 2>&1; echo "bs-rc=${'$'}?"
            ${'$'}S systemctl restart backupsink >/dev/null 2>&1; true
        """.trimIndent() + "\n"
        val r = c.caps.runAdmin(bs, s, 180)
        // A missing marker, as when the script never reached the echo, counts as failure just like
        // a non-zero code.
        val rc = Regex("bs-rc=(\\d+)").find(r.out)?.groupValues?.get(1)?.toIntOrNull()
        if (rc == null || rc != 0) {
            // The marker is stripped first so the last line shown is the CLI's own message.
            return (bs.name + " didn't remove " + source + ". " + (InviteLines.last(r.out.replace(Regex("bs-rc=\\d+"), "")) ?: "")).trim()
        }
        return null
    }

    /** Restores [app], or everything when it is null, from backup [run] on [s], reporting progress through [say]. Returns null on success or why it failed. */
    suspend fun restore(s: Server, app: String?, run: String, say: (String) -> Unit): String? {
        // No spaces or quotes can pass, since run goes on the command line.
        if (!Regex("[A-Za-z0-9._:-]{1,64}").matches(run)) return "That backup name has a character this app can't pass on."
        if (app != null && !Regex("[a-z0-9_]+").matches(app)) return "That app name has a character this app can't pass on."
        val what = if (app != null) "app:" + app else "everything"
        say("Restoring " + (app ?: "everything") + " from the Backup Server (backup: " + run + ").")
        // The outer limit is 60 seconds longer than the script's own, so the script's timeout
        // fires first. The same margin applies to the look above (50 against 65).
        val r = c.caps.run(s, LpCli.script(arrayOf("backupserver", "restore", run, what), 3600), 3660)
        if (r.exit != 0) return ((app ?: "The restore") + " didn't come back on " + s.name + " (exit " + r.exit + "). " + (InviteLines.last(r.out) ?: "")).trim()
        say("Done on " + s.name + ".")
        return null
    }

    /** Starts a restore in the background; only one runs at a time. Returns why it couldn't start, or null. */
    fun start(s: Server, app: String?, run: String): String? {
        if (phase == "running") {
            // Names the server and the command that shows its progress.
            return "A restore is running already (" + forServer + "). Check it with: server \"" + forServer + "\" restore progress."
        }
        // Only "running" blocks a start; after "done" or "failed" the old lines are cleared for
        // the new run.
        lines.clear()
        phase = "running"
        forServer = s.name
        c.scope.launch {
            var err: String?
            try {
                // Any exception is caught so phase never stays "running" and blocks later starts.
                err = restore(s, app, run) { lines.add(it) }
            } catch (e: Exception) {
                err = "It stopped unexpectedly (" + e::class.simpleName + ")."
            }
            if (err != null) {
                lines.add("Stopped: $err")
                phase = "failed"
            } else {
                lines.add("Done.")
                phase = "done"
            }
        }
        return null
    }
}
