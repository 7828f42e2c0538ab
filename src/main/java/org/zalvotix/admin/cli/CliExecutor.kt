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

/**
 * Runs the admin commands against the live app. A command this version
 * doesn't know gets "Update the app.".
 *
 * Bring-to-front goes through [Controller].
 *
 * `run` never throws. The parent must always get one reply.
 */
class CliExecutor(
    private val c: Controller,
    private val waitMs: Long = 60_000,
    private val pollMs: Long = 100,
) {
    private val addJob by lazy { ServerAddJob(c) { } }

    private val restoreJob by lazy { BackupRestoreCli(c) }

    fun run(command: String, args: Map<String, String>): InstanceReply =
        try {
            // A missing argument becomes "", and a flag counts only when it is exactly "true".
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
        } catch (_: Exception) {
            // whatever goes wrong here, the parent still gets a reply
            fail("That didn't work. Look in the app window for the reason.")
        }

    /**
     * The reply's first field is true even for failures. The outcome is in "code": 0 ok, 1 fail, 5
     * needs confirmation.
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

    private fun fail(text: String): InstanceReply =
        done(1, text, JsonObject(mapOf("error" to JsonPrimitive(text))))

    // code 5: the command needs a confirmation
    private fun needsYes(text: String, json: kotlinx.serialization.json.JsonElement): InstanceReply =
        done(5, text, json)

    /** Lines up for a person to read. */
    private fun table(head: List<String>, rows: List<List<String>>): String {
        val all = listOf(head) + rows
        // Each column is as wide as its longest cell, header included: head ["Name"] and row
        // ["web2"] give 4. Every row needs at least head.size cells.
        val w = head.indices.map { i -> all.maxOf { it[i].length } }
        return all.joinToString("\n") { row ->
            row.mapIndexed { i, cell -> cell.padEnd(w[i]) }.joinToString("   ").trimEnd()
        }
    }

    /** Builds a JSON object by storing each value as the kind of JSON it is. */
    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(
        pairs.associate { (k, v) ->
            k to when (v) {
                null -> JsonNull
                is Boolean -> JsonPrimitive(v)
                is Number -> JsonPrimitive(v)
                is kotlinx.serialization.json.JsonElement -> v
                else -> JsonPrimitive(v.toString())
            }
        },
    )

    private fun front() {
        // Does nothing when no bring-to-front action is set.
        c.bringToFront?.invoke()
    }

    private class Pick<T>(val one: T?, val problem: String?)

    /**
     * Exact name wins over a prefix, both ignoring case: with "web" and "web2", typing "web" picks
     * "web". A blank name matches every name as a prefix, so it picks the only item when there is
     * exactly one.
     */
    private fun <T> pick(typed: String, all: List<T>, name: (T) -> String, what: String): Pick<T> {
        val t = typed.trim()
        val exact = all.filter { name(it).equals(t, true) }
        if (exact.size == 1) return Pick(exact[0], null)

        val starts = all.filter { name(it).startsWith(t, true) }
        if (starts.size == 1) return Pick(starts[0], null)

        val known = all.joinToString(", ") { name(it) }
        /**
         * With no items the message says "none yet" instead of an empty list.
         */
        val listing = known.ifBlank { "none yet" }
        return if (starts.size > 1) {
            Pick(null, "More than one $what starts with \"$t\": " +
                starts.joinToString(", ") { name(it) } + ". Type the whole name.")
        } else {
            Pick(null, "I can't find a $what called \"$t\". You have: $listing.")
        }
    }

    private fun server(typed: String): Pick<Server> =
        pick(typed, c.servers.toList(), { it.name }, "server")

    /**
     * A server with no reach entry yet reads "Not known yet".
     */
    private fun reachWord(s: Server): String = when (c.reach[s.id]) {
        Reach.CHECKING -> "Checking"
        Reach.REACHABLE -> "Online"
        Reach.UNREACHABLE -> "Not answering"
        Reach.FROZEN -> "Waiting for its disk password"
        else -> "Not known yet"
    }

    private fun companyOf(s: Server): String? = hostingOf(c, s).company?.name

    /**
     * A blank plan counts as no plan.
     */
    private fun planOf(s: Server): String? =
        s.provider.serviceName?.let { c.ovh.remote[it]?.plan }?.takeIf { !it.isBlank() }

    /** Changes the user and port the app logs in to a server with. */
    private fun serverLogin(typed: String, user: String, portText: String?): InstanceReply {
        val p = server(typed)
        // pick always fills one of the two fields, so problem is set whenever one is null.
        val s = p.one ?: return fail(p.problem!!)
        // One to 32 characters: a lower-case letter or _ first, then letters, digits, _ or -. An
        // empty user fails here.
        if (!Regex("[a-z_][a-z0-9_-]{0,31}").matches(user)) {
            return fail("$user isn't a login name. It is lower-case letters, digits, _ and -, like zalvotix.")
        }
        // A missing port keeps the current one. A given port must parse and lie in 1..65535, so
        // "0" or "70000" fails.
        val port = if (portText != null) {
            portText.toIntOrNull()?.takeIf { it in 1..65535 }
                ?: return fail("$portText isn't a port. It is a number from 1 to 65535.")
        } else {
            s.sshPort
        }
        // Nothing is written when the login is unchanged, and the reply says changed=false.
        if (s.sshUser == user && s.sshPort == port) {
            return ok(
                "${s.name} already logs in as $user on port $port.",
                obj("server" to s.name, "user" to user, "port" to port, "changed" to false),
            )
        }
        // Captured before setLogin so the reply can show the old login.
        val was = "${s.sshUser} on port ${s.sshPort}"
        // run answers synchronously, so this waits for the change to finish before replying.
        runBlocking { c.setLogin(s.id, user, port) }
        return ok(
            "${s.name} now logs in as $user on port $port (was $was). The next look at it uses this login.",
            obj("server" to s.name, "user" to user, "port" to port, "changed" to true),
        )
    }
}
