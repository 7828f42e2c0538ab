/*
 * Turns one command name and its string arguments into exactly one reply for a parent process. The
 * single entry point, run, sends each command to a handler that reads and drives the shared
 * Controller. Every handler ends in done, ok, fail or needsYes, which pack readable text, a JSON
 * string and an exit code (0 done, 1 failed, 5 needs a yes) into the reply map. Typed server names
 * go through pick, which also accepts a unique prefix, while domain names must match whole,
 * ignoring case. Long work either starts a background job that a later progress command reads from
 * the same lazily created job object, or is polled with waitUntil until a phase settles.
 */
package org.zalvotix.admin.cli

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.app.BackupRestoreCli
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerAddJob
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.InstanceReply
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import org.zalvotix.admin.app.RemoveOutcome
import androidx.compose.runtime.internal.StabilityInferred
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode
import org.zalvotix.admin.domains.Zone
import kotlin.comparisons.compareBy
import org.zalvotix.admin.app.ServerAddArgs
import org.zalvotix.admin.install.Engine
import org.zalvotix.admin.ui.setupItems
import org.zalvotix.admin.app.WantedRow
import org.zalvotix.admin.install.WebAddresses
import java.util.Locale
import org.zalvotix.admin.app.MovePhase
import org.zalvotix.admin.app.ResizePhase
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.ComputerKey
import org.zalvotix.admin.app.ConnState
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.provider.ResizeOption
import org.zalvotix.admin.ui.SetupRowItem

/**
 * Runs the admin commands against the live app. A command this version
 * doesn't know gets "Update the app.".
 *
 * Bring-to-front goes through [Controller].
 *
 * `run` never throws. The parent must always get one reply.
 *
 * Runs CLI server commands against the controller. waitMs caps how long a removal is waited on,
 * and pollMs sets how often its outcome is checked.
 *
 * Runs the typed command-line verbs against the same controller the app uses.
 *
 * Drives a [Controller] from text commands and answers each one with an
 * [InstanceReply] that carries both a readable text and a JSON value.
 *
 * Start now, watch later. Plain `server add` starts the job and returns.
 * Watch it with `server add progress`.
 *
 * A headless command line. Each command answers with text for a person and
 * with the same result as JSON for a program.
 */
@StabilityInferred(parameters = 0)
class CliExecutor(
    private val c: Controller,
    private val waitMs: Long = 60_000,
    private val pollMs: Long = 100,
) {
    /**
     * Another name for the constructor's controller; c and controller reach the same object and
     * are used interchangeably below.
     */
    private val controller get() = c
    /**
     * Built on first use and kept for the life of this executor, so server.add and
     * server.add.progress read one shared job. A second CliExecutor would hold a separate job and
     * could not report on this one's.
     */
    private val addJob by lazy { ServerAddJob(c) { false } }

    /**
     * Missing arguments become empty strings through orEmpty, which the handlers then reject as
     * unknown names. Each flag (yes, unreachable, purge, priceOnly) counts as set only when its
     * value is exactly "true", so "yes" or "1" leaves it unset. Port, run, app and servers stay
     * nullable so their handlers can tell an absent value from a given one.
     */
    fun run(command: String, args: Map<String, String>): InstanceReply =
        try {
            // Command names are matched exactly and case-sensitively; anything not listed falls to
            // the else branch and gets code 1.
            when (command) {
                "servers" -> servers()
                "server.status" -> serverStatus(args["name"].orEmpty())
                "server.login" -> serverLogin(
                    args["name"].orEmpty(), args["user"].orEmpty(), args["port"])
                "server.add" -> serverAdd(args)
                "server.add.progress" -> serverAddProgress()
                "server.remove" -> serverRemove(
                    args["name"].orEmpty(), args["yes"] == "true", args["unreachable"] == "true")
                "server.source.remove" -> sourceRemove(
                    args["name"].orEmpty(), args["source"].orEmpty(),
                    args["purge"] == "true", args["yes"] == "true")
                "server.restore" -> serverRestore(
                    args["name"].orEmpty(), args["run"], args["app"], args["yes"] == "true")
                "server.restore.progress" -> serverRestoreProgress(args["name"].orEmpty())
                "keys.list" -> keysList()
                "keys.helper" -> keysHelper(args["servers"])
                "domains" -> domains()
                "domain.records" -> domainRecords(args["name"].orEmpty())
                "domain.fix" -> domainFix(args["name"].orEmpty())
                "domain.zone" -> domainZone(args["name"].orEmpty())
                "domain.record.remove" -> recordRemove(
                    args["name"].orEmpty(), args["type"].orEmpty(),
                    args["at"].orEmpty(), args["value"].orEmpty(), args["yes"] == "true")
                "domain.records.remove" -> recordsRemove(args["name"].orEmpty(), args["yes"] == "true")
                "domain.forget" -> domainForget(args["name"].orEmpty())
                "providers" -> providers()
                "dns.move" -> dnsMove(args["domain"].orEmpty(), args["to"].orEmpty())
                "resize" -> resize(
                    args["name"].orEmpty(), args["plan"].orEmpty(), args["priceOnly"] == "true")
                "console" -> console(args["name"].orEmpty())
                else -> fail("That command isn't known to this version of ${Brand.name}. Update the app.")
            }
        } catch (e: Exception) {
            // whatever goes wrong here, the parent still gets a reply
            c.p.log("cli: $command failed: ${e.javaClass.simpleName}: ${e.message?.take(160)}")
            // The log keeps the exception's class name and at most the first 160 characters of its
            // message, while the reply carries only a general sentence.
            fail("That didn't work. Look in the app window for the reason.")
        }

    /**
     * Every reply is built here. Its map always holds the text, the JSON rendered to a string, and
     * the exit code as a decimal string, so a caller reads "0", "1" or "5" and parses the json
     * entry itself.
     */
    private fun done(code: Int, text: String, json: kotlinx.serialization.json.JsonElement): InstanceReply =
        InstanceReply(
            true, null, mapOf(
                "text" to text,
                "json" to json.toString(),
                "code" to code.toString(),
            ),
        )

    private fun ok(text: String, json: kotlinx.serialization.json.JsonElement): InstanceReply =
        done(0, text, json)

    /**
     * A failure's JSON is always {"error": text}, holding the same sentence as the readable text.
     */
    private fun fail(text: String): InstanceReply =
        done(1, text, JsonObject(mapOf("error" to JsonPrimitive(text))))

    // code 5: the command needs a confirmation
    private fun needsYes(text: String, json: kotlinx.serialization.json.JsonElement): InstanceReply =
        done(5, text, json)

    /** Lines up for a person to read. */
    private fun table(head: List<String>, rows: List<List<String>>): String {
        // Every row must have at least as many cells as the header, or the width pass reads past a
        // short row's end; cells beyond the header's count are printed unpadded.
        val all = listOf(head) + rows
        // Column width is the longest cell in that column, header included. For head
        // ["Name","File"] and one row ["a","longer"], the widths are [4, 6], and each cell is
        // padded to them before the columns are joined with three spaces and the trailing spaces
        // trimmed.
        val w = head.indices.map { i -> all.maxOf { it[i].length } }
        return all.joinToString("\n") { row ->
            row.mapIndexed { i, cell -> cell.padEnd(w[i]) }.joinToString("   ").trimEnd()
        }
    }

    /** Builds a JSON object by storing each value as the kind of JSON it is. */
    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(
        pairs.associate { (k, v) ->
            k to when (v) {
                // Null becomes JSON null rather than being left out, so keys such as company or
                // plan are always present. Strings and any other objects go through toString.
                // associate keeps the last value when two pairs share a key, so extras passed
                // after the fixed fields replace them.
                null -> JsonNull
                is Boolean -> JsonPrimitive(v)
                is Number -> JsonPrimitive(v)
                is kotlinx.serialization.json.JsonElement -> v
                else -> JsonPrimitive(v.toString())
            }
        },
    )

    private fun front() {
        // bringToFront is nullable; when it is unset, the safe call does nothing and the command
        // still answers normally.
        c.bringToFront?.invoke()
    }

    /**
     * As pick builds it, exactly one of one and problem is non-null, which is why callers read
     * problem!! as soon as one is null.
     */
    private class Pick<T>(val one: T?, val problem: String?)

    /**
     * Matching runs in two passes, both ignoring case: a single exact match wins, otherwise a
     * single prefix match wins, otherwise the answer is a readable problem. With servers "web" and
     * "web2", "web" picks web by the exact pass, "WEB2" picks web2, and "we" gets the
     * more-than-one message listing both.
     */
    private fun <T> pick(typed: String, all: List<T>, name: (T) -> String, what: String): Pick<T> {
        val t = typed.trim()
        /**
         * More than one exact match, such as two names differing only in case, is not an answer
         * here; the prefix pass then sees at least those two and reports them.
         */
        val exact = all.filter { name(it).equals(t, true) }
        if (exact.size == 1) return Pick(exact[0], null)

        /**
         * Text trimmed to empty is a prefix of every name, so with exactly one candidate it picks
         * that one, and with none it reports that nothing was found.
         */
        val starts = all.filter { name(it).startsWith(t, true) }
        if (starts.size == 1) return Pick(starts[0], null)

        val known = all.joinToString(", ") { name(it) }
        val listing = known.ifBlank { "none yet" }
        /**
         * Several prefix matches are listed by name so the user can retype; zero matches instead
         * list everything known, or "none yet" when the list is empty.
         */
        return if (starts.size > 1) {
            Pick(null, "More than one $what starts with \"$t\": " +
                starts.joinToString(", ") { name(it) } + ". Type the whole name.")
        } else {
            Pick(null, "I can't find a $what called \"$t\". You have: $listing.")
        }
    }

    /**
     * Matches against a fresh list taken from the controller's servers at call time.
     */
    private fun server(typed: String): Pick<Server> =
        pick(typed, c.servers.toList(), { it.name }, "server")

    /**
     * A server with no entry in the reach map, or any state not named here, reads "Not known yet".
     */
    private fun reachWord(s: Server): String = when (c.reach[s.id]) {
        Reach.CHECKING -> "Checking"
        Reach.ONLINE -> "Online"
        Reach.UNREACHABLE -> "Not answering"
        Reach.WAITING_UNLOCK -> "Waiting for its disk password"
        else -> "Not known yet"
    }

    /**
     * Null when the server's hosting has no company, which the listing shows as "-".
     */
    private fun companyOf(s: Server): String? = c.hostingOf(s).company?.name

    /**
     * Only servers with a service name can have a plan; the plan is read from the OVH remote data
     * for that name, and a blank plan becomes null and so "-".
     */
    private fun planOf(s: Server): String? =
        s.provider.serviceName?.let { c.ovh.remote[it]?.plan }?.takeIf { !it.isBlank() }

    /** Changes the user and port the app logs in to a server with. */
    private fun serverLogin(typed: String, user: String, portText: String?): InstanceReply {
        // The server is picked before the login is checked, so a bad server name is reported
        // first.
        val p = server(typed)
        val s = p.one ?: return fail(p.problem!!)
        // A login name is a lower-case letter or underscore followed by at most 31 lower-case
        // letters, digits, underscores or hyphens, so it is 1 to 32 characters; "Admin" and
        // "9user" are refused, "deploy_1" passes.
        if (!Regex("[a-z_][a-z0-9_-]{0,31}").matches(user)) {
            return fail("$user isn't a login name. It is lower-case letters, digits, _ and -, like zalvotix.")
        }
        // A port given as text must parse and lie in 1..65535: "2222" passes, "0" and "ssh" fail.
        // With no port given, the server keeps its current one.
        val port = if (portText != null) {
            portText.toIntOrNull()?.takeIf { it in 1..65535 }
                ?: return fail("$portText isn't a port. It is a number from 1 to 65535.")
        } else {
            s.sshPort
        }
        // Nothing is written when user and port already match; the reply then says changed false,
        // which lets a script run this repeatedly without effect.
        if (s.sshUser == user && s.sshPort == port) {
            return ok(
                "${s.name} already logs in as $user on port $port.",
                obj("server" to s.name, "user" to user, "port" to port, "changed" to false),
            )
        }
        // The old login is captured before setLogin, because the server object is not read again
        // afterwards.
        val was = "${s.sshUser} on port ${s.sshPort}"
        // setLogin is suspending, so the command blocks this thread until it returns.
        runBlocking { c.setLogin(s.id, user, port) }
        return ok(
            "${s.name} now logs in as $user on port $port (was $was). The next look at it uses this login.",
            obj("server" to s.name, "user" to user, "port" to port, "changed" to true),
        )
    }

    /** The one thing picked, or the problem that kept it from being picked. */

    private fun serverRemove(
        typed: String, yes: Boolean, unreachable: Boolean = false,
    ): InstanceReply {
        // With the unreachable flag, a name that matches no listed server by id or name is tried
        // as a leftover instead: first a parked cleanup whose server has that name, then the typed
        // text itself as an id that has traces on this device.
        if (unreachable) {
            // No listed server answers to it: it may still be a removed one whose
            // cleanup is parked here, or one this device keeps traces of.
            if (controller.servers.none { it.id == typed || it.name.equals(typed, true) }) {
                val pending = controller.settings.pendingCleanups
                    .firstOrNull { it.server.name.equals(typed, true) }
                val id = pending?.server?.id
                    ?: typed.takeIf { controller.hasTraces(it) }
                // When neither lookup finds an id, control falls through to the normal pick below,
                // which then fails with the not-found message.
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
                    // dropPending gets the parked server when one has this id, and otherwise a
                    // Server built from the id and the typed text.
                    controller.removal.dropPending(
                        controller.settings.pendingCleanups
                            .firstOrNull { it.server.id == id }?.server
                            ?: Server(id, typed),
                    )
                    // The three steps all run for the leftover, so whichever store still holds
                    // something about it is cleared.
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

        // Reached for every ordinary removal and for an unreachable one whose name does match a
        // listed server.
        val p = server(typed); val s = p.one ?: return fail(p.problem!!)

        val what = "Removing ${s.name} only takes it off this computer: " +
            "this device is signed out of it, and its keys here are forgotten. " +
            "Nothing on ${s.name}, at the DNS company or in your Keyring is deleted."

        // Without yes, nothing is changed and the reply is code 5 with the description of what
        // removal does.
        if (!yes) return needsYes(
            "$what\nRun it again with --yes to go ahead.",
            obj("server" to s.name, "removed" to false),
        )

        // The listed server is forgotten locally, taken off the controller's list, and any parked
        // cleanup for it dropped, all without contacting it.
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

        // A reachable removal runs through the controller's removal helper, which this method then
        // polls.
        controller.removal.start(s)

        // Wait until the removal leaves WORKING or the wait runs out.
        val end = System.currentTimeMillis() + waitMs
        // With the defaults, 60,000 ms at 100 ms steps, the outcome is checked about 600 times. If
        // the wait runs out while still WORKING, the reply falls to the else branch with the
        // helper's message or "Still working."
        while (controller.removal.outcome == RemoveOutcome.WORKING &&
            System.currentTimeMillis() < end
        ) {
            Thread.sleep(pollMs)
        }

        val text = controller.removal.message.ifBlank { "Still working." }
        // DONE and DONE_LEFT both count as removed; ASK and every other outcome, including WORKING
        // after the wait, answer with code 1.
        return when (controller.removal.outcome) {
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
        // Only a server the backup-server list recognises can have sources removed from it.
        val p = server(typed); val bs = p.one ?: return fail(p.problem!!)
        if (!controller.backupServers.isBackupServer(bs)) {
            return fail("${bs.name} isn't a Backup Server.")
        }

        // A fresh BackupRestoreCli is made for each call here, unlike the shared restoreJob used
        // for restores.
        val rc = BackupRestoreCli(controller)
        // The current view of that source is read first and shown inside the confirmation text, so
        // the user sees what will go.
        val look = runBlocking { rc.sourceLook(bs, source) }

        // The purge flag changes both the warning and the result wording: with purge the held
        // backups are deleted, without it they are kept.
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

        // removeSource answers with an error sentence, or null when the source was removed.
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
        // The same picked server is both what is read about and what is restored onto.
        val p = server(typed); val s = p.one ?: return fail(p.problem!!)

        // What the Backup Server holds; an app it doesn't have fails here.
        val look = runBlocking { restoreJob.look(s) }
        // A read error ends the command before anything is shown or changed.
        look.error?.let { return fail(it) }
        // A named app must appear in what the Backup Server holds; the failure lists the apps it
        // has, or "none".
        if (app != null && app !in look.apps) {
            return fail("The Backup Server's copies of ${s.name} have no app called $app. " +
                "They have: ${look.apps.joinToString(", ").ifBlank { "none" }}.")
        }
        // Runs are listed in the order look gives them, which the text presents as newest first.
        val lines = look.runs.joinToString("\n") { "  - $it" }

        // With no app named, the restore covers every app in the newest backup.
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

        // An unnamed run is passed as "latest". start answers with an error sentence, or null when
        // the restore has begun.
        restoreJob.start(s, app, run ?: "latest")?.let { return fail(it) }
        return ok(
            "Restoring $todo onto ${s.name}. It runs in the background.\n" +
                "Watch it with: ${Brand.cliName} server \"${s.name}\" restore progress",
            obj("server" to s.name, "started" to true),
        )
    }

    /** What the restore on this server is doing. */
    private fun serverRestoreProgress(typed: String): InstanceReply {
        // The progress command reads the same lazily created restoreJob that serverRestore
        // started, so it works only within this executor.
        val p = server(typed); val s = p.one ?: return fail(p.problem!!)
        // The job tracks one server by name; asking about any other server reports phase idle and
        // says nothing is running.
        val mine = restoreJob.forServer.equals(s.name, ignoreCase = true)
        val phase = if (mine) restoreJob.phase else "idle"
        // Before the job has written any line, its progress reads "Starting.".
        val text = if (mine) restoreJob.lines.joinToString("\n").ifBlank { "Starting." }
                   else "No restore is running for ${s.name}."
        val blob = obj("server" to s.name, "phase" to phase)
        // Only phase "failed" turns into code 1; running, done and idle all answer with code 0.
        return if (phase == "failed") done(1, text, blob) else ok(text, blob)
    }

    /**
     * Created on first use and then shared by serverRestore and serverRestoreProgress.
     */
    private val restoreJob: BackupRestoreCli by lazy { BackupRestoreCli(controller) }

    private fun recordsRemove(typed: String, yes: Boolean): InstanceReply {
        // domainPick gives null both for an unknown domain and for one with no home server;
        // unknownDomain then tells the two apart.
        val (d, s) = domainPick(typed) ?: return unknownDomain(typed)
        // Removal is refused before any check when the DNS company of the domain is not linked for
        // editing.
        if (!controller.domains.canEdit(d)) return fail(
            "${Brand.name} can't change the records of $d: the company that answers its DNS isn't linked.",
        )
        // Re-check the server's wanted records before listing them; a failed check stops here.
        runBlocking { controller.dnsWanted.check(s) }?.let { return fail(it) }
        // Candidates are the server's wanted rows for this domain that are present (OK) and not
        // marked accepted; those are the records taken out.
        val rows = rowsOf(s, d).filter { it.state == CheckState.OK && !it.accepted }
        if (rows.isEmpty()) return ok(
            "Nothing of what ${s.name} wants is in $d.",
            obj("domain" to d, "removed" to buildJsonArray { }),
        )
        // The list shown for confirmation gives values, type and name of each record; nothing is
        // removed until yes is set.
        if (!yes) return needsYes(
            "These records would be taken out of $d:\n" +
                rows.joinToString("\n") { "  ${it.edit.values.joinToString(" ")} ${it.edit.type} ${it.edit.name}" } +
                "\nA backup of the zone is kept first. Run it again with --yes to go ahead.",
            obj("domain" to d, "removed" to false),
        )
        // engineFor may be null even when canEdit passed, so the engine is checked separately.
        val e = controller.domains.engineFor(d) ?: return fail("The DNS company for $d isn't connected.")
        val zn = controller.domains.zoneOf(d)
        // Each wanted record becomes a delete of just its values under the zone-relative name,
        // marked explicit, so other values under the same name stay.
        val edits = rows.map {
            it.edit.copy(
                name = controller.domains.inZone(d, it.edit.name),
                mode = EditMode.DELETE_VALUES,
                explicit = true,
            )
        }
        // The first blocker stops the run before anything is applied and becomes the error text;
        // null on success.
        val err = runBlocking { recordsRemoveErr(e, zn, edits, s, d) }
        err?.let {
            return fail(it)
        }
        // Check again so the wanted rows show the new state of the zone.
        runBlocking { controller.dnsWanted.check(s) }
        // The JSON lists each removed row as it was before the removal, through rowJson.
        return ok(
            "Taken out of $d:\n" + rows.joinToString("\n") { "  ${it.edit.values.joinToString(" ")} ${it.edit.type}" } +
                "\nA backup of the old zone was kept.",
            obj("domain" to d, "removed" to buildJsonArray { rows.forEach { add(rowJson(it)) } }),
        )
    }

    private fun recordRemove(typed: String, type0: String, at: String, value: String, yes: Boolean): InstanceReply {
        // Only an exact name of a listed domain, ignoring case, is accepted; no prefix matching
        // here.
        val d = controller.domains.rows().map { it.name }.firstOrNull { it.equals(typed.trim(), true) }
            ?: return fail("I can't find a domain called \"${typed.trim()}\".")
        // The type is upper-cased before checking, so "txt" is read as TXT; anything outside the
        // six listed types fails.
        val type = type0.uppercase()
        if (type !in setOf("A", "AAAA", "CNAME", "TXT", "MX", "CAA")) return fail(
            "The type must be one of A, AAAA, CNAME, TXT, MX or CAA.",
        )
        // The name must be "@", "*", or 1 to 200 letters, digits, underscores, asterisks, dots or
        // hyphens. The value must be non-blank, at most 500 characters and free of control
        // characters, so a tab or newline inside it is refused.
        if (!Regex("(@|\\*|[A-Za-z0-9_*.-]{1,200})").matches(at) || value.isBlank() ||
            value.length > 500 || value.any { it.isISOControl() }
        ) return fail("That name or value doesn't look right.")
        if (!controller.domains.canEdit(d)) return fail(
            "${Brand.name} can't change the records of $d: the company that answers its DNS isn't linked.",
        )
        val e = controller.domains.engineFor(d) ?: return fail("The DNS company for $d isn't connected.")
        val zn = controller.domains.zoneOf(d)
        // The readable record uses the full name from Zone.fqdn, while the edit below uses the
        // zone-relative name from inZone.
        val what = "$type ${Zone.fqdn(at, d)} $value"
        // Takes this one value out of the record set under that name.
        val forced = Edit(
            name = controller.domains.inZone(d, at),
            type = type, mode = EditMode.DELETE_VALUES, explicit = true, values = listOf(value),
        )
        // The plan is worked out before any confirmation, so a missing record or a blocker is
        // reported even without yes.
        val plan = runBlocking { recordRemovePlan(e, zn, forced) } ?: return fail(
            "Couldn't read the records of $d.",
        )
        // Only the first blocker is reported; any blocker stops the command.
        plan.blockers.firstOrNull()?.let { return fail(it) }
        // An empty change list means the value is not in the zone; this answers code 0 with
        // removed false, not an error.
        if (plan.changes.isEmpty()) return ok(
            "$what isn't in $d. Nothing to take out.",
            obj("domain" to d, "removed" to false),
        )
        if (!yes) return needsYes(
            "This record would be taken out of $d:\n  $what\nA backup of the zone is kept first. Run it again with --yes to go ahead.",
            obj("domain" to d, "removed" to false),
        )
        // recordRemoveError gives an error sentence, or null when the planned changes were
        // applied.
        val err = runBlocking { recordRemoveError(e, zn, plan, what, d) }
        return err?.let { fail(it) }
            ?: ok(
                "Taken out of $d: $what\nA backup of the old zone was kept.",
                obj("domain" to d, "removed" to true),
            )
    }

    private fun domainZone(typed: String): InstanceReply {
        // Like recordRemove, this needs the whole domain name, ignoring case.
        val d = controller.domains.rows().map { it.name }.firstOrNull { it.equals(typed.trim(), true) }
            ?: return fail("I can't find a domain called \"${typed.trim()}\".")
        val e = controller.domains.engineFor(d) ?: return fail("The DNS company for $d isn't connected.")
        val zn = controller.domains.zoneOf(d)
        // The zone as read, the zones the linked key can see, and the read error if any.
        val (zone, zones, zoneErr) = runBlocking { zoneRead(e, zn) }
        // A missing zone fails with the read error that came back with it.
        val z = zone ?: return fail("Couldn't read the zone of $zn: $zoneErr")
        // Editable and company-kept record sets are listed together, sorted by name and then type;
        // those from readOnly are marked as kept by the DNS company.
        val lines = (z.rrsets + z.readOnly).sortedWith(compareBy({ it.name }, { it.type })).map { r ->
            "  ${Zone.fqdn(r.name, zn)}  ${r.type}  ttl ${r.ttl}  ${r.values.joinToString(" | ")}" +
                (if (r in z.readOnly) "  (kept by the DNS company)" else "")
        }
        // The JSON holds only the zone name and the count of record sets, not the records.
        return ok(
            "Zone $zn as this app reads it (${lines.size} record sets):\n" +
                lines.joinToString("\n") +
                "\nDomains the linked key can see: ${zones.joinToString(", ").ifEmpty { "none listed" }}",
            obj("zone" to zn, "records" to lines.size),
        )
    }

    private fun domainForget(typed: String): InstanceReply {
        val name = typed.trim()
        // Domains are searched both in the listed rows and in the saved settings, so one only in
        // settings can still be forgotten.
        val d = (controller.domains.rows().map { it.name } +
            controller.settings.domains.map { it.name })
            .firstOrNull { it.equals(name, ignoreCase = true) }
            ?: return fail("I can't find a domain called \"$name\".")
        // Removing it from the manual list and clearing its link are both done; no call reaches
        // the DNS company.
        controller.domains.removeManual(d)
        controller.domains.link(d, null)
        return ok("$d was taken out of this app. Nothing changed at the DNS company.",
            obj("domain" to d))
    }

    private fun serverAdd(args: Map<String, String>): InstanceReply {
        // An absent port means 22, but a port that is present and not a number fails before
        // anything starts.
        val port = args["port"]?.toIntOrNull() ?: if (args["port"] != null) return fail("The port must be a number.") else 22
        // The user defaults to root when not given; trustHostKey is set only by the exact value
        // "true", and the other optional fields stay null when absent.
        val a = ServerAddArgs(
            address = args["address"].orEmpty(),
            name = args["name"],
            user = args["user"] ?: "root",
            port = port,
            key = args["key"],
            domain = args["domain"],
            dns = args["dns"],
            backup = args["backup"],
            trustHostKey = args["trustHostKey"] == "true",
            waitCert = args["wait-cert"],
        )
        // Start and return; the job keeps running in the background.
        addJob.start(a)?.let { return fail(it) }
        // The command returns as soon as the job has started; the address echoed back is exactly
        // what was passed in.
        return ok(
            "Adding ${a.address}. It runs in the background and takes several " +
                "minutes.\nWatch it with: ${Brand.cliName} server add progress",
            obj("started" to true, "address" to a.address))
    }

    private fun serverAddProgress(): InstanceReply {
        // Reads the shared job, so the progress belongs to the last add started through this
        // executor.
        val job = addJob
        val phase = job.phase
        // A blank error is sent as JSON null; the lines are copied with toList before being added,
        // so the array reflects one moment.
        val o = obj(
            "phase" to phase,
            "error" to job.error.ifBlank { null },
            "lines" to buildJsonArray { job.lines.toList().forEach { add(it) } },
        )
        // The job's summary is followed by a note for the three named phases; any other phase adds
        // nothing.
        val out = job.summary() + when (phase) {
            "running" -> "\n(still running)"
            "done"    -> "\n(finished)"
            "failed"  -> "\n(failed: ${job.error})"
            else      -> ""
        }
        // Only phase "failed" gives code 1.
        return if (phase == "failed") done(1, out, o) else ok(out, o)
    }

    private fun keysList(): InstanceReply {
        // The computer's keys are scanned again before listing, so the list reflects ~/.ssh at
        // this moment.
        controller.keyRec.scanComputer()
        val ks = controller.keyRec.computerKeys.toList()
        // With no keys the text explains why, and the JSON is an empty array.
        if (ks.isEmpty()) return ok("No public keys in ~/.ssh on this computer.", buildJsonArray {})
        // A key's display name is its record's name when that is non-blank, otherwise the file
        // name after the last '/'; a key that opens no server shows "-".
        val out = table(head = listOf("Name", "File", "Opens"),
            rows = ks.map { k ->
                val name = k.record?.name?.takeIf { it.isNotBlank() } ?: k.path.substringAfterLast('/')
                listOf(name, k.path.substringAfterLast('/'), opens(k).joinToString(", ").ifBlank { "-" })
            })
        // The JSON repeats the name rule and adds the fingerprint and whether the key's record is
        // marked as the helper.
        return ok(out, buildJsonArray {
            ks.forEach { k ->
                add(obj("name" to (k.record?.name?.takeIf { it.isNotBlank() } ?: k.path.substringAfterLast('/')),
                    "file" to k.path.substringAfterLast('/'), "fingerprint" to k.pub.fp,
                    "helper" to (k.record?.helper == true),
                    "opens" to buildJsonArray { opens(k).forEach { add(it) } }))
            }
        })
    }

    /** The result of matching what someone typed against the things there are. */

    // ###### KEYS ############################################################

    /** Puts the helper key on the servers named in [typed] (comma separated),
     *  or on every server it can go to when none is named. */
    private fun keysHelper(typed: String?): InstanceReply {
        // Candidates are servers this app can reach over SSH and that are not ones the user merely
        // belongs to; names are matched only against these.
        val all = controller.servers.filter { controller.hasSsh(it) && it.paired?.isMember != true }
        // The list is split on commas, trimmed and emptied of blanks, so "web, db," names two
        // servers. The first name that does not resolve fails the whole command before any key is
        // made.
        val targets = if (typed.isNullOrBlank()) all else typed.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { n ->
            val picked = pick(n, all, { it.name }, "server")
            picked.one ?: return fail(picked.problem!!)
        }
        // Reached when there is no candidate server at all, or when the typed list held only
        // commas and spaces.
        if (targets.isEmpty()) return fail("There is no server to add the helper key to.")

        // makeHelper answers with a map from server id to an error sentence, or null for a server
        // where the key was added.
        val result = runBlocking { controller.keyRec.makeHelper(targets) }
        val failure = result.values.any { it != null }
        // A server missing from the map also reads as "added", since a null lookup and a null
        // error look the same here.
        val lines = targets.map { s -> "  ${s.name}: ${result[s.id] ?: "added"}" }
        val json = obj(
            "helper" to controller.keyRec.helperLine()?.let { "~/.ssh/zalvotix-helper" },
            "servers" to buildJsonArray {
                targets.forEach { s ->
                    add(obj("name" to s.name, "added" to (result[s.id] == null), "error" to result[s.id]))
                }
            },
        )
        val text = "The helper key is ~/.ssh/zalvotix-helper.\n" + lines.joinToString("\n")
        // Code 1 only when every server failed; a partial failure still answers code 0, with the
        // failures listed per server.
        return if (failure && result.values.all { it != null }) done(1, text, json) else ok(text, json)
    }

    // ###### SERVERS #########################################################

    private fun servers(): InstanceReply {
        // With no servers the table is skipped and the JSON is an empty array.
        val servers = controller.servers
        if (servers.isEmpty()) {
            val text = "No servers yet. Add one in the ${Brand.name} window."
            return ok(text, buildJsonArray { })
        }
        // The table and the JSON read the same helpers, so both show the same state, company and
        // plan words.
        val rows = servers.map { s ->
            listOf(
                s.name,
                s.host.ifBlank { "-" },
                reachWord(s),
                companyOf(s) ?: "-",
                planOf(s) ?: "-",
            )
        }
        val json = buildJsonArray {
            servers.forEach { s ->
                add(
                    obj(
                        "name" to s.name,
                        "address" to s.host.ifBlank { null },
                        "reach" to reachWord(s),
                        "company" to companyOf(s),
                        "plan" to planOf(s),
                    )
                )
            }
        }
        // Columns are laid out by table, each as wide as its longest cell.
        return ok(table(listOf("Name", "Address", "State", "Company", "Plan"), rows), json)
    }

    private fun serverStatus(typed: String): InstanceReply {
        val picked = server(typed)
        val s = picked.one ?: return fail(picked.problem!!)
        // A server the user only belongs to has no setup list and is reported as known with no
        // needs.
        if (s.paired?.isMember == true) {
            return ok(
                "${s.name} is a server you belong to. It has no Setup list here.",
                obj("server" to s.name, "known" to true, "needs" to buildJsonArray { }),
            )
        }
        // Until the installer has looked at the server, there is no setup state to list, and the
        // reply says known false.
        if (!Engine.known(controller.installer.ctxFor(s))) {
            return ok(
                "${Brand.name} hasn't looked at ${s.name} yet. Open it in the app, then try again.",
                obj("server" to s.name, "known" to false),
            )
        }
        // Only the needs list of the setup items is reported; an empty list reads as everything
        // set up.
        val items = setupItems(controller, s)
        val text = if (items.needs.isEmpty()) "${s.name}: everything is set up."
        else buildString {
            // The count line uses "1 thing needs you." for one need and the plural wording
            // otherwise.
            appendLine("${s.name}: ${if (items.needs.size == 1) "1 thing needs you." else "${items.needs.size} things need you."}")
            append(items.needs.joinToString("\n") { "  ${it.title}: ${it.line}" })
        }
        // Each need's action in the JSON is the first part of its tag, or null when it has no tag.
        return ok(text, obj("server" to s.name, "known" to true, "needs" to buildJsonArray {
            items.needs.forEach { item ->
                add(obj("title" to item.title, "line" to item.line, "action" to item.tag?.first))
            }
        }))
    }

    /**
     * The home server is the set home or, failing that, the only server; with none or several,
     * there is no web-address state.
     */
    private fun domainLines(): List<DomainLine> = controller.domains.rows().map { r ->
        val home = r.home ?: r.servers.singleOrNull()
        val st = home?.let { WebAddresses.of(controller.installer.ctxFor(it), r.name) }
        // Linked is checked first, so an editable domain never reads Refused; Refused needs a
        // recorded refusal for the host id found in the web-address state.
        val state = when {
            controller.domains.canEdit(r.name) -> "Linked"
            controller.domains.refusalFor(st?.dnsHostId, r.name) != null -> "Refused"
            else -> "Not linked"
        }
        DomainLine(r.name, home?.name, r.answeredBy, state, st?.toImprove)
    }

    private fun domains(): InstanceReply {
        val l = domainLines()
        // With no domains the table is skipped and the JSON is an empty array.
        if (l.isEmpty()) return ok("No domains yet.", buildJsonArray { })
        val head = listOf("Domain", "Server", "DNS company", "Login", "To improve")
        // Missing server, DNS company or improvement count each print as "-".
        val body = l.map {
            listOf(it.name, it.server ?: "-", it.dns ?: "-", it.state, it.improve?.toString() ?: "-")
        }
        val json = buildJsonArray {
            l.forEach {
                add(obj(
                    "domain" to it.name, "server" to it.server, "dnsCompany" to it.dns,
                    "login" to it.state, "toImprove" to it.improve,
                ))
            }
        }
        return ok(table(head, body), json)
    }

    // The domain's home server, or its only server when it has no home set.
    private fun homeOf(domain: String): Server? {
        // Null when the domain is unknown, or when it has no home and zero or several servers.
        val row = controller.domains.row(domain) ?: return null
        return row.home ?: row.servers.singleOrNull()
    }

    // The typed domain -> (exact name, its home server). Text that matches no domain
    // name (ignoring case) gives null rather than some other domain.
    private fun domainPick(typed: String): Pair<String, Server>? {
        // The domain name must match whole, ignoring case; the name returned is the listed
        // spelling, not the typed one.
        val names = controller.domains.rows().map { it.name }
        val d = names.firstOrNull { it.equals(typed.trim(), ignoreCase = true) } ?: return null
        // A known domain without a home server also gives null here.
        val server = homeOf(d) ?: return null
        return d to server
    }

    // Why there is no answer: the domain is unknown, or known but not linked to a server.
    private fun unknownDomain(typed: String): InstanceReply {
        // Looking the names up again separates an unknown domain from one known but without a home
        // server.
        val names = controller.domains.rows().map { it.name }
        val d = names.firstOrNull { it.equals(typed.trim(), ignoreCase = true) }
        // The unknown case lists every known domain, or "none yet".
        val text = if (d == null) {
            val known = names.joinToString(", ").ifBlank { "none yet" }
            "I can't find a domain called \"${typed.trim()}\". You have: $known."
        } else {
            "$d isn't linked to a server yet, so I can't tell which records it wants. " +
                "Link it to a server in the app."
        }
        return fail(text)
    }

    // The server's wanted rows for this one domain.
    private fun rowsOf(s: Server, d: String): List<WantedRow> =
        controller.dnsWanted.rows[s.id].orEmpty().filter { it.domain.equals(d, ignoreCase = true) }

    /**
     * A blank found value is sent as JSON null; type, full name, wanted value and status are
     * always present.
     */
    private fun rowJson(r: WantedRow): JsonObject = obj(
        "type" to r.edit.type, "name" to r.fqdn, "wanted" to r.value,
        "found" to r.found.takeIf { it.isNotBlank() }, "status" to r.status,
    )

    // The DNS records one domain wants, checked on its home server first.
    private fun domainRecords(typed: String): InstanceReply {
        // The check runs before listing, so the rows read afterwards describe the zone as it is
        // now.
        val (d, s) = domainPick(typed) ?: return unknownDomain(typed)
        // check() gives an error message, or null when the server was read.
        runBlocking { controller.dnsWanted.check(s) }?.let { return fail(it) }
        // Rows come from the server's checked results, filtered to this domain ignoring case.
        val rows = rowsOf(s, d)
        // No wanted rows is answered with code 0 and an empty records array.
        if (rows.isEmpty()) {
            return ok(
                "$d wants no records from ${s.name}.",
                obj("domain" to d, "server" to s.name, "records" to buildJsonArray { }),
            )
        }
        val head = listOf("Type", "Name", "Wanted", "Found", "State")
        val body = rows.map { r ->
            listOf(r.edit.type, r.fqdn, r.value, r.found.ifBlank { "-" }, r.status)
        }
        // The JSON rows carry the same fields as the table, with found as null where the table
        // shows "-".
        val json = buildJsonArray { rows.forEach { add(rowJson(it)) } }
        return ok(
            table(head, body),
            obj("domain" to d, "server" to s.name, "records" to json),
        )
    }

    /**
     * Make one domain as this instance wants it: records that are missing are added, and records
     * the instance owns that differ are put back. Records that already match are left alone.
     */
    private fun domainFix(typed: String): InstanceReply {
        // Fixing needs both a known domain with a home server and a linked DNS company; either
        // missing ends here.
        val (d, s) = domainPick(typed) ?: return unknownDomain(typed)
        if (!controller.domains.canEdit(d)) {
            // When the row names who answers its DNS, that name is put into the message.
            val who = controller.domains.row(d)?.answeredBy
            return fail(
                "${Brand.name} can't change the records of $d because " +
                    (who?.let { "$it, which answers its DNS, isn't linked" }
                        ?: "the company that answers its DNS isn't linked") +
                    ". Link it in the app (Providers), then try again."
            )
        }
        // A failed check ends the command before anything is changed.
        runBlocking { controller.dnsWanted.check(s) }?.let { return fail(it) }

        // What needs doing, before doing it: put back what is there but wrong, add what is not.
        val before = rowsOf(s, d)
            .filter { !it.accepted && (it.state == CheckState.MISSING ||
                (it.state == CheckState.DIFFERENT && it.owned)) }
        // Nothing missing and nothing owned-but-different means nothing is applied and both arrays
        // are empty.
        if (before.isEmpty()) {
            return ok("$d is already as ${s.name} wants it. Nothing to change.",
                obj("domain" to d, "changed" to buildJsonArray {}, "left" to buildJsonArray {}))
        }

        // apply is limited to this domain; its answer is an error sentence or null, and the rows
        // are read again afterwards either way.
        val error = runBlocking { controller.dnsWanted.apply(s, only = d) }
        // Reading the rows again after apply gives the state the changed and left lists are judged
        // against.
        val after = rowsOf(s, d)
        // A row counts as changed once the same type and name checks out as OK afterwards.
        val changed = before.filter { b ->
            after.find { it.edit.type == b.edit.type && it.edit.name == b.edit.name }
                ?.state == CheckState.OK
        }
        // Rows that did not come out OK after the apply stay in left, and so do any whose type and
        // name no longer appear at all.
        val left = before - changed.toSet()

        // What changed is written, plainly, as a change: added the records that were not there,
        // put back the ones that were wrong.
        val sb = StringBuilder()
        if (changed.isNotEmpty()) {
            sb.appendLine("Changed in $d:")
            for (r in changed) {
                // The label comes from the row's state before the apply: DIFFERENT reads "put
                // back", MISSING reads "added".
                val how = if (r.state == CheckState.DIFFERENT) "(put back)" else "(added)"
                sb.appendLine(fixLineFor(r) + " $how")
            }
        }
        if (left.isNotEmpty()) {
            sb.appendLine("Still to do:")
            for (r in left) sb.appendLine(fixLineFor(r))
        }
        // An apply error is printed in place of the wait hint; the hint appears only when there
        // was no error and something is still left.
        if (error != null) sb.appendLine(error)
        else if (left.isNotEmpty()) {
            sb.appendLine("DNS can take a little while to show a new record. Run " +
                "${Brand.cliName} domain $d records in a few minutes.")
        }
        // The backup line is added only when at least one record changed.
        if (changed.isNotEmpty()) sb.appendLine("A backup of the old records was kept.")

        val text = sb.toString().trimEnd()
        val json = obj(
            "domain" to d, "error" to error,
            "changed" to buildJsonArray { changed.forEach { add(rowJson(it)) } },
            "left" to buildJsonArray { left.forEach { add(rowJson(it)) } },
        )
        // Code 1 only when apply reported an error and nothing changed; an error after some
        // changes still answers code 0 with both lists.
        return if (error != null && changed.isEmpty()) done(1, text, json) else ok(text, json)
    }

    private fun providers(): InstanceReply {
        // "ovh" is kept only when at least one account has the OVH type, then the connected ids
        // are added and duplicates dropped, so OVH shows once even when it is also connected.
        val ids = listOf("ovh")
            .filter { controller.accounts.any { a -> a.type == org.zalvotix.admin.model.ProviderType.OVH } }
            .plus(controller.providers.connectedIds)
            .distinct()
        // With no companies the reply is code 0 with an empty array.
        if (ids.isEmpty())
            return ok("No companies linked yet. Link one in the app (Providers).",
                buildJsonArray {})
        // Each company carries its display name, its current state and its id, read once and used
        // for both text and JSON.
        val rows = ids.map { Triple(controller.providers.displayName(it),
            controller.providers.state(it), it) }
        // A blank note prints "-" in the table and null in the JSON.
        val text = table(listOf("Company", "State", "Note"),
            rows.map { (n, st, _) -> listOf(n, word(st.conn),
                st.message.ifBlank { "-" }) })
        val json = buildJsonArray {
            rows.forEach { (n, st, id) -> add(obj(
                "company" to n, "id" to id, "state" to word(st.conn),
                "note" to st.message.ifBlank { null })) }
        }
        return ok(text, json)
    }

    /**
     * Check [test] every [pollMs] until it is true or [ms] have passed, then answer with what
     * [test] finally says.
     */
    private fun waitUntil(ms: Long = waitMs, test: () -> Boolean): Boolean {
        // The deadline is fixed once at the start; the time test itself counts toward it.
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            // test runs before each sleep, so a condition that already holds returns at once
            // without waiting.
            if (test()) return true
            Thread.sleep(pollMs)
        }
        // After the deadline test runs once more, so a change that lands during the last sleep
        // still counts. With ms 0 the loop is skipped and this single test is the whole answer.
        return test()
    }

    // ---- Picking what a name refers to ---------------------------------

    // ---- Domain ownership move (switch hosting company) -----------------

    private fun dnsMove(domainTyped: String, host: String): InstanceReply {
        // The domain is lower-cased and must have at least two labels of letters, digits and inner
        // hyphens: "example.org" passes, "localhost" and "-a.org" fail.
        val domain = domainTyped.trim().lowercase()
        if (!Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+\$").matches(domain))
            return fail("\"$domainTyped\" doesn't look like a domain name. Type it like example.org.")

        // The home server is looked up before the move starts; homeOpen uses it for the window
        // steps.
        val home = homeOf(domain)
        val dom = controller.domains
        val ids = dom.hostIds()
        val want = host.trim()
        // The company may be typed as its id, its display name or its info name, each ignoring
        // case; the first linked host id that matches is used.
        val hostId = ids.firstOrNull {
            it.equals(want, ignoreCase = true) ||
                controller.providers.displayName(it).equals(want, ignoreCase = true) ||
                controller.providers.info(it)?.name.equals(want, ignoreCase = true)
        } ?: return fail("\"$want\" isn't a company you linked. You have: " +
            ids.joinToString(", ") { controller.providers.displayName(it) }.ifBlank { "none yet" } + ".")
        val destName = controller.providers.displayName(hostId)

        // startMove is called without waiting; progress is read from dom.moves below.
        dom.startMove(domain, hostId)
        // copied makes sure the copy of the old records is confirmed at most once, even though the
        // test runs on every poll.
        var copied = false
        // These are the phases where the move waits on someone or has ended, so polling stops at
        // the first of them.
        val resting = setOf(MovePhase.CONFIRM_ORDER, MovePhase.SET_NAMESERVERS, MovePhase.DONE,
            MovePhase.NEEDS_COMPANY_PAGE, MovePhase.NEEDS_LINK, MovePhase.FAILED)
        // waitUntil's result is not used: after a timeout the move is read as it stands, and a
        // phase outside the resting set falls to the final else.
        waitUntil {
            val m = dom.moves[domain]
            // Say yes to the copy of the records, once.
            if (m?.phase == MovePhase.REVIEW && !copied) {
                copied = true
                dom.confirmCopy(domain, true)
            }
            m != null && m.phase in resting
        }
        // No move entry at all means it never began, reported as a failure.
        val m = dom.moves[domain] ?: return fail("The move didn't start. Look in the app window.")
        // Every JSON answer carries domain, destination and phase name, and extra fields are added
        // after them.
        fun r(extra: Map<String, Any?>): JsonObject = obj(
            "domain" to domain, "to" to destName, "phase" to m.phase.name,
            *extra.toList().toTypedArray(),
        )
        return when (m.phase) {
            MovePhase.FAILED -> done(1, m.message, r(emptyMap()))
            // A company page step answers code 1 and appends the link when there is one.
            MovePhase.NEEDS_COMPANY_PAGE ->
                done(1, m.message + m.link.takeIf { it != null }?.let { "\nDo it at $it" }.orEmpty(), r(mapOf("link" to m.link)))
            MovePhase.NEEDS_LINK ->
                done(1, m.message, r(mapOf("link_first" to m.copyFrom)))
            // The order must be confirmed in the window, so the window is opened and brought
            // forward before the code 5 reply.
            MovePhase.CONFIRM_ORDER -> {
                homeOpen(home, domain)
                needsYes(m.message + "\nConfirm it in the ${Brand.name} window. Nothing is ordered until you do.",
                    r(emptyMap()))
            }
            MovePhase.DONE -> ok("$domain now answers at $destName.", r(emptyMap()))
            MovePhase.SET_NAMESERVERS -> {
                val ns = m.nameservers.joinToString(", ")
                // copyNote is the part of the message after "a few hours.", trimmed. When there is
                // none and the copy was confirmed, a fixed note says it did not report back.
                val copyNote = m.message.substringAfter("a few hours.", "").trim()
                    .ifBlank { if (copied) "The copy of the old records did not report back." else "" }
                // This exact sentence in the message marks a copy failure bad enough to answer
                // code 1.
                val copyFailedBadly = m.message.contains("Do not switch the name servers")
                // When the registrar can switch the name servers here and has not yet, the last
                // step is left for the window and the reply is code 5.
                if (m.registrarCan && !m.registrarDone) {
                    homeOpen(home, domain)
                    needsYes(buildString {
                        append("$destName is ready to take $domain.")
                        if (copyNote.isNotBlank()) append("\n").append(copyNote)
                        append("\nThe last step switches the name servers at the registrar to: $ns.")
                        append("\nConfirm it in the ${Brand.name} window.")
                    }, r(emptyMap()))
                } else if (copyFailedBadly) {
                    done(1, "$destName has $domain, but the records were not all copied.\n$copyNote", r(emptyMap()))
                } else {
                    ok(buildString {
                        append("$destName is ready to take $domain.")
                        if (copyNote.isNotBlank()) append("\n").append(copyNote)
                        // When the registrar already switched, its own message is shown; otherwise
                        // the user is told to set the name servers, with the list when it is not
                        // blank.
                        append("\n").append(if (m.registrarDone) m.registrarMessage
                            else "Now set the name servers at the registrar" + (if (ns.isNotBlank()) " to: $ns" else "") + ".")
                        append("\nIt can take a few hours to reach everyone.")
                    }, r(emptyMap()))
                }
            }
            else -> ok("Started. The move carries on in the ${Brand.name} window.", r(emptyMap()))
        }
    }

    /** Open the domain on its home server's Domains tab (preferred) or top-level view. */
    private fun homeOpen(home: Server?, domain: String? = null) {
        // The home server's Domains section is preferred; with no home, a given domain opens its
        // own view, and with neither, only bring-to-front happens.
        when {
            home != null -> controller.openSection(home, ServerSection.DOMAINS)
            domain != null -> controller.screen = Screen.DomainView(domain)
        }
        // front runs in every case, including when nothing was opened.
        front()
    }

    // ---- Server size change ---------------------------------------------

    private fun resize(serverTyped: String, planWanted: String, dryRun: Boolean): InstanceReply {
        val hit = server(serverTyped)
        val server = hit.one ?: return fail(hit.problem!!)
        // The resize state is shared with the app window, so this command drives the same sheet
        // the window shows.
        val r = controller.ovh.sizes
        // Three checks come before anything is asked of OVH: whether this server can change size,
        // whether the key has the right, and whether a change is already running.
        if (!r.canResize(server)) {
            return fail("${server.name} can't change size from here. It needs its hosting company " +
                "linked and able to do it (OVH today). Link it in the app first.")
        }
        if (!r.rightsOk()) {
            return fail("The OVH key doesn't allow size changes yet. Open ${server.name} in the app " +
                "and choose Allow size changes.")
        }
        // Do not start a second one over a running change.
        if (r.working) {
            return fail("A size change is already running (" + (r.step.ifBlank { "in progress" }) + "). Wait for it to finish.")
        }

        // Opening the sheet starts loading the sizes for this server.
        r.open(server)
        // Wait until the sizes for this server arrive or the sheet is no longer ours.
        if (!waitUntil { r.phase != ResizePhase.LOADING || !r.mine(server) }) {
            r.close()
            return fail("OVH didn't answer in time. Nothing was ordered.")
        }
        // A sheet that is no longer this server's is left as it is, since it belongs to another
        // server now.
        if (!r.mine(server)) {
            return fail("OVH didn't allow the list of sizes. The key may need the size-change right: " +
                "choose Allow size changes in the app. Nothing was ordered.")
        }
        if (r.phase == ResizePhase.FAILED) {
            val e = r.error ?: "OVH would not list the sizes."
            r.close()
            return fail(e + " Nothing was ordered.")
        }
        // No choices after loading is treated as no sizes and closes the sheet.
        val ch = r.choices
        if (ch == null) {
            r.close()
            return fail("OVH gave no sizes. Nothing was ordered.")
        }

        // OVH said which plans this one can move to.
        val want = planWanted.trim()
        // An exact code or name, ignoring case, wins first; otherwise the text must be contained
        // in exactly one option's name or code. With "small" and "small-plus", "small" picks the
        // first by the exact rule, while "smal" matches both and fails, listing the options.
        val opt = ch.options.firstOrNull { it.code.equals(want, ignoreCase = true) || it.name.equals(want, ignoreCase = true) }
            ?: ch.options.filter { it.name.contains(want, ignoreCase = true) || it.code.contains(want, ignoreCase = true) }.singleOrNull()
            ?: run {
                r.close()
                return fail("${server.name} can't move to \"$want\". Bigger plans it can move to: " +
                    ch.options.joinToString(", ") { it.name }.ifBlank { "none" } + ".")
            }

        // Ask for the price.
        r.pick(server, opt)
        waitUntil { r.phase == ResizePhase.CONFIRM || r.phase == ResizePhase.PICK || r.phase == ResizePhase.FAILED || !r.sheetOpen }
        // Anything other than CONFIRM after the wait, timeout included, closes the sheet and
        // answers code 1 with ordered false.
        if (r.phase != ResizePhase.CONFIRM) {
            val why = r.error ?: "OVH would not price that change. Nothing was ordered."
            r.close()
            return done(1, why, obj("server" to server.name, "plan" to opt.name, "error" to why, "ordered" to false))
        }

        val q = r.quote!!
        // The charge prefers OVH's own text, then the formatted amount and currency, then a fixed
        // phrase when neither is given.
        val charge = q.chargeText
            ?: money(q.chargeNow, q.currency) ?: "not given by OVH"
        val monthly = money(opt.monthly, opt.currency)
        val text = buildString {
            append("${server.name}: ${ch.current?.name ?: "current plan"} -> ${opt.name}")
            append(if (opt.specs.isNotBlank()) " (${opt.specs})" else "").append('\n')
            append("Charged now (VAT included): $charge").append('\n')
            if (monthly != null) append("Then each month: $monthly").append('\n')
            q.note?.takeIf { it.isNotBlank() }?.let { append(it).append('\n') }
        }.trimEnd()
        // The JSON keeps raw numbers for chargeNow and monthly, so a program need not parse the
        // formatted text; ordered is always false here.
        val json = obj(
            "server" to server.name, "from" to ch.current?.name, "plan" to opt.name,
            "specs" to opt.specs.ifBlank { null }, "chargeNow" to q.chargeNow,
            "currency" to q.currency, "monthly" to opt.monthly, "note" to q.note,
            "ordered" to false,
        )
        // A price-only run closes the sheet and answers code 0; nothing is ordered.
        if (dryRun) {
            r.close()
            return ok(text, json)
        }
        // Show what is about to be bought and wait for the confirm in the window.
        controller.openSection(server, ServerSection.HOSTING)
        front()
        return needsYes(text + "\nNothing is bought yet. Confirm in the ${Brand.name} window to change size.", json)
    }

    /**
     * Formats with two decimals and Locale.ROOT, so the decimal mark is always a dot: 12.5 with
     * "EUR" gives "12.50 EUR". A null amount gives null, and a null unit leaves the suffix off.
     */
    private fun money(v: Double?, unit: String?): String? =
        v?.let { "%.2f".format(Locale.ROOT, it) + (unit?.let { u -> " $u" } ?: "") }

    // MARK: helpers

    private data class DomainLine(val name: String, val server: String?, val dns: String?, val state: String, val improve: Int?)

    // ── Server detail ──────────────────────────────────────────────────────────

    /**
     * Opens the hosting company's console for [typed], then waits up to six
     * seconds for a new error notice and reports it if one appears.
     */
    private fun console(typed: String): InstanceReply {
        val p = server(typed)
        val s = p.one ?: return fail(p.problem!!)
        /**
         * Only servers with a console link can be opened; the others fail before anything is
         * called.
         */
        if (!controller.hasConsole(s)) return fail("${s.name} has no console link yet. Link its hosting company in the app first.")
        /**
         * The notice is kept from before the call so an older error is not mistaken for one caused
         * by opening the console.
         */
        val before = controller.notice
        controller.console(s)
        /**
         * Waits up to 6,000 ms and ends early only on a new error notice; a new notice that isn't
         * an error does not stop the wait.
         */
        waitUntil(6_000) { controller.notice != before && controller.notice?.error == true }
        /**
         * The notice is read again after the wait, with the same rule: it must differ from the
         * earlier one and be an error.
         */
        val o = controller.notice?.takeIf { it != before && it.error }
        if (o != null) return fail(o.text)
        return ok("Opening the console for ${s.name}.", obj("server" to s.name, "opened" to true))
    }

    // ── Uniform output helpers ─────────────────────────────────────────────────

    /** One table row: cells joined with two-space gaps, trailing pad trimmed. */
    private fun tableRow(widths: List<Int>, r: List<String>): String =
        r.indices.joinToString("  ") { i -> tableCell(r, widths, i) }.trimEnd()

    /** A cell padded to its column width; the last cell is left as it is. */
    private fun tableCell(r: List<String>, widths: List<Int>, i: Int): CharSequence =
        if (i == r.lastIndex) r[i] else r[i].padEnd(widths[i])

    // ── Shared builders ────────────────────────────────────────────────────────

    private fun serverName(s: Server): String = s.name

    private fun indentLine(line: String) = "  $line"

    /** One wanted record as an indented line. */
    private fun wantedText(r: WantedRow): String = "  ${r.edit.type} ${r.fqdn} ${r.value}"

    private fun wantedTextFor(r: WantedRow): CharSequence = wantedText(r)

    private fun wantedTextA(it: WantedRow): CharSequence = wantedText(it)

    private fun lowercaseName(it: RRset): Comparable<*> = it.name

    private fun uppercaseString(it: RRset): Comparable<*> = it.type

    /** The names of the servers a key opens. */
    private fun opens(k: ComputerKey): List<String> =
        controller.keyRec.opens(k.pub.fp).map { it.name }

    private fun helperServerName(it: Server): String = it.name

    private fun statusLine(it: SetupRowItem): CharSequence {
        val tail = it.tag?.first?.let { l -> " [$l]" } ?: ""
        return "  ${it.title}: ${it.line}$tail"
    }

    private fun fixLineFor(r: WantedRow) =
        "  ${r.edit.type} ${r.fqdn} ${r.value}"

    /** A provider connection state as a short word. */
    private fun word(s: ConnState): String =
        when (s) {
            // As an expression over ConnState, this when must name every value, so a new value
            // won't compile until it is given a word here.
            ConnState.OK -> "Working"
            ConnState.UNVERIFIED -> "Saved"
            ConnState.FAILED -> "Refused"
            ConnState.UNREACHABLE -> "No answer"
            ConnState.LOCKED -> "Locked"
            ConnState.CHECKING -> "Checking"
            ConnState.OFF -> "Not linked"
            ConnState.BUILTIN -> "Built in"
        }

    private fun providerName(it: String): CharSequence = controller.providers.displayName(it)

    /** Builds the JSON object for a DNS move state, followed by the extra fields. */
    private fun dnsMoveJson(
        domain: String, to: String, move: DnsMoveState, extra: Map<String, Any?>
    ): JsonObject {
        val phase = move.phase.name.lowercase()
        return obj(
            "domain" to domain,
            "to" to to,
            "phase" to phase,
            "message" to move.message,
            "nameservers" to buildJsonArray { move.nameservers.forEach { add(it) } },
            *extra.toList().toTypedArray(),
        )
    }
}

private fun ResizeOption.displayName(): CharSequence = name
