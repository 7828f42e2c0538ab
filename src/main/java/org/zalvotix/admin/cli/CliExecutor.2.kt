package org.zalvotix.admin.cli

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import org.zalvotix.admin.app.BackupRestoreCli
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.RemoveOutcome
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.InstanceReply

/**
 * Runs CLI server commands against the controller. waitMs caps how long a removal is waited on,
 * and pollMs sets how often its outcome is checked.
 */
class CliExecutor(
    private val controller: Controller,
    private val waitMs: Long,
    private val pollMs: Long,
) {

    /** The one thing picked, or the problem that kept it from being picked. */
    private class Pick<T>(val one: T?, val problem: String?)

    private fun serverRemove(
        typed: String, yes: Boolean, unreachable: Boolean = false,
    ): InstanceReply {
        if (unreachable) {
            // No listed server answers to it: it may still be a removed one whose
            // cleanup is parked here, or one this device keeps traces of.
            if (controller.servers.none { it.id == typed || it.name.equals(typed, true) }) {
                // A parked cleanup is matched by name, ignoring case. The typed text becomes the
                // id only if this device keeps traces under it.
                val pending = controller.settings.pendingCleanups
                    .firstOrNull { it.server.name.equals(typed, true) }
                val id = pending?.server?.id
                    ?: typed.takeIf { controller.hasTraces(it) }
                if (id != null) {
                    if (!yes) {
                        return needsYes(
                            "Forgets what this device still keeps about the removed " +
                                "server $typed (its recent entry, key places and notes). " +
                                "Nothing is contacted and nothing shared is deleted. " +
                                "Run it again with --yes.",
                            obj("server" to typed, "removed" to false),
                        )
                    }
                    // The stored Server from the pending cleanup is preferred by id. A Server
                    // built from the id and the typed text is used only when none is parked.
                    controller.removal.dropPending(
                        controller.settings.pendingCleanups
                            .firstOrNull { it.server.id == id }?.server
                            ?: Server(id, typed),
                    )
                    controller.removal.forgetLocal(Server(id, typed))
                    controller.forgetTraces(id)
                    return ok(
                        "What this device kept about $typed is forgotten. " +
                            "Nothing was contacted.",
                        obj("server" to typed, "removed" to true),
                    )
                }
            }
        }

        /**
         * If the server is unreachable but still listed, the code falls through to here and takes
         * the local-only branch below.
         */
        val p = server(typed); val s = p.one ?: return fail(p.problem!!)

        val what = "Removing ${s.name} only takes it off this computer: " +
            "this device is signed out of it, and its keys here are forgotten. " +
            "Nothing on ${s.name}, at the DNS company or in your Keyring is deleted."

        if (!yes) return needsYes(
            "$what\nRun it again with --yes to go ahead.",
            obj("server" to s.name, "removed" to false),
        )

        /**
         * The local state is forgotten first, then the server is removed from the list, and then
         * any parked cleanup for it is dropped.
         */
        if (unreachable) {
            // Not contacted: only what this computer keeps about it is forgotten.
            controller.removal.forgetLocal(s)
            controller.remove(s)
            controller.removal.dropPending(s)
            return ok(
                "${s.name} is forgotten on this computer. It was not contacted, " +
                    "and nothing on it or anywhere shared was changed.",
                obj("server" to s.name, "removed" to true),
            )
        }

        controller.removal.start(s)

        // Wait until the removal leaves WORKING or the wait runs out.
        val end = System.currentTimeMillis() + waitMs
        /**
         * Checks run every pollMs until waitMs passes, so the wait can overshoot by up to one
         * poll. With waitMs 30000 and pollMs 500 there are about 60 checks.
         */
        while (controller.removal.outcome == RemoveOutcome.WORKING &&
            System.currentTimeMillis() < end
        ) {
            Thread.sleep(pollMs)
        }

        val text = controller.removal.message.ifBlank { "Still working." }
        /**
         * If the wait ran out, the outcome is still WORKING. That falls to else and is reported as
         * a failure with the current message.
         */
        return when (controller.removal.outcome) {
            // DONE_LEFT also counts as removed.
            RemoveOutcome.DONE, RemoveOutcome.DONE_LEFT ->
                ok(text, obj("server" to s.name, "removed" to true))
            // ASK needs an answer only the app window can give.
            RemoveOutcome.ASK ->
                fail("$text Use the app window to choose Try again or Remove here anyway.")
            else -> fail(text)
        }
    }

    /** Takes a backup source off a Backup Server. */
    private fun sourceRemove(
        typed: String, source: String, purge: Boolean, yes: Boolean,
    ): InstanceReply {
        val p = server(typed); val bs = p.one ?: return fail(p.problem!!)
        if (!controller.backupServers.isBackupServer(bs)) {
            return fail("${bs.name} isn't a Backup Server.")
        }

        // This is a fresh instance, separate from restoreJob, so it leaves the tracked restore's
        // state alone.
        val rc = BackupRestoreCli(controller)
        val look = runBlocking { rc.look(bs, source) }

        val what = "On ${bs.name}, $source:\n" + look +
            "\nRemoving it takes its login, entry and staging away" +
            (if (purge) " and DELETES the backups it holds (cannot be undone)"
            else " and keeps the backups it holds") +
            ". Other sources are not touched."
        if (!yes) return needsYes(
            "$what Run it again with --yes to go ahead.",
            obj("server" to bs.name, "source" to source, "purge" to purge,
                "removed" to false),
        )

        // A null result means success. Any other value is the error text shown to the user.
        val err = runBlocking { rc.removeSource(bs, source, purge) }
        if (err != null) return fail(err)
        val shown = "$source is removed from ${bs.name}" +
            (if (purge) ", with its backups." else ". Its backups are kept.")
        return ok(shown, obj("server" to bs.name, "source" to source,
            "purge" to purge, "removed" to true))
    }

    // ---- restoring onto a server ----

    /** Restores a backup onto a server through [BackupRestoreCli]: says what
     *  it will change and waits for a yes. */
    private fun serverRestore(
        typed: String, run: String?, app: String?, yes: Boolean,
    ): InstanceReply {
        val p = server(typed); val s = p.one ?: return fail(p.problem!!)

        // What the Backup Server holds; an app it doesn't have fails here.
        val look = runBlocking { restoreJob.look(s) }
        look.error?.let { return fail(it) }
        if (app != null && app !in look.apps) {
            return fail("The Backup Server's copies of ${s.name} have no app called $app. " +
                "They have: ${look.apps.joinToString(", ").ifBlank { "none" }}.")
        }
        val lines = look.runs.joinToString("\n") { "  - $it" }

        val todo = app ?: "every app in the newest backup"
        val what = "The Backup Server holds these backups of ${s.name} (newest first):\n" +
            lines +
            "\nRestoring $todo changes ${s.name} (the Backup Server is only read from). " +
            "Run it again with --yes to go ahead."
        if (!yes) return needsYes(
            what,
            obj(
                "server" to s.name,
                "apps" to buildJsonArray { look.apps.forEach { add(it) } },
                "restored" to false,
            ),
        )

        // With no run given, "latest" is asked for. A non-null return is the error text.
        restoreJob.start(s, app, run ?: "latest")?.let { return fail(it) }
        return ok(
            "Restoring $todo onto ${s.name}. It runs in the background.\n" +
                "Watch it with: ${Brand.cliName} server \"${s.name}\" restore progress",
            obj("server" to s.name, "started" to true),
        )
    }

    /** What the restore on this server is doing. */
    private fun serverRestoreProgress(typed: String): InstanceReply {
        val p = server(typed); val s = p.one ?: return fail(p.problem!!)
        // Only the one server that restoreJob is tracking reports progress, compared ignoring
        // case. Every other server reads as idle.
        val mine = restoreJob.forServer.equals(s.name, ignoreCase = true)
        val phase = if (mine) restoreJob.phase else "idle"
        val text = if (mine) restoreJob.lines.joinToString("\n").ifBlank { "Starting." }
                   else "No restore is running for ${s.name}."
        val blob = obj("server" to s.name, "phase" to phase)
        // A failed restore returns exit code 1 so scripts can detect it.
        return if (phase == "failed") done(1, text, blob) else ok(text, blob)
    }

    /**
     * There is one shared instance, so the progress command sees the job that the restore command
     * started.
     */
    private val restoreJob: BackupRestoreCli by lazy { BackupRestoreCli(controller) }
}
