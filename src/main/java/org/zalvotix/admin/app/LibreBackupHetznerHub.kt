package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server

/**
 * Drives LibreBackup's copies to a Hetzner storage box on a server, from this device.
 *
 * Each action runs `librebackup … --json` over the saved login (through
 * `sudo -n` unless the login is root), and the answer is one JSON object.
 *
 * Copies of a source can only be switched on once the box test has passed.
 */
class LibreBackupHetznerHub(private val c: Controller) {

    /** serverId -> that server's current reading. */
    val states = mutableStateMapOf<String, HzState>()
    /** serverId -> the single thing in flight. Nothing stacks. */
    val busy = mutableStateMapOf<String, String>()
    /** serverId -> the step lines of the current action, in order. */
    val steps = mutableStateMapOf<String, List<String>>()
    /** serverId -> the last test, step by step. A refresh leaves it alone. */
    val testSteps = mutableStateMapOf<String, List<HzTestStep>>()
    /** serverId -> last failure in words the owner can act on. */
    val errors = mutableStateMapOf<String, String>()
    /** serverId -> a short line about the last deliberate action. */
    val notes = mutableStateMapOf<String, String>()

    /** Servers whose test passed in this session. */
    private val passedHere = mutableStateListOf<String>()

    /** Servers whose running action is doing its own closing refresh. */
    private val innerRefresh = mutableSetOf<String>()

    /** Our storage-box account still linked on this device. */
    val appLinked: Boolean
        get() = c.storageBoxes.connected

    /** The one reason this device cannot act there yet, in user words. */
    fun blocker(s: Server): String? {
        if (!c.secretsAvailable) return LibreVaultNeeded.line(c.secrets.status)
        if (!c.hasSsh(s)) return "This device can't log in to ${s.name} yet."
        // Unknown capabilities do not block; only a known canAct of false does.
        if (c.caps.of(s)?.canAct == false) return c.caps.of(s)?.sudoNote ?: "This login can't run librebackup without sudo."
        return null
    }

    /**
     * Any one of three sources counts: the server's own reading, a pass in this session, or a
     * saved "hztest:" key. A failure while reading the keys counts as not tested.
     */
    fun tested(s: Server): Boolean =
        states[s.id]?.tested == true || s.id in passedHere ||
            runCatching { c.companyKeys.ready && c.companyKeys.get("hztest:${s.id}") != null }.getOrDefault(false)

    private fun log(s: Server, line: String) = c.p.log("librebackup hetzner ${s.name}: $line")

    private fun step(s: Server, line: String) {
        busy[s.id] = line
        steps[s.id] = (steps[s.id] ?: emptyList()) + line
        log(s, line)
    }

    /** The Hetzner token stored in LibreVault, or null when there is none. */
    private fun token(): String? {
        val acct = c.storageBoxes.accountKey ?: return null
        val rec = c.providers.stored(acct) ?: return null
        // A blank stored token counts as none.
        return (rec["token"] as? String)?.ifBlank { null }
    }

    /**
     * The last output line that starts like a JSON object, parsed; failing
     * that, the whole output parsed.
     */
    private fun answer(out: String): JsonObject? {
        // Warnings reach this output too through 2>&1, so the last line starting with "{" is taken
        // as the answer. When no line qualifies, the empty payload is tried first and then the
        // whole output, which covers an answer spread over several lines.
        val payload = out.lineSequence().filter { it.trimStart().startsWith("{") }.lastOrNull().orEmpty()
        return LpCli.json(payload) ?: LpCli.json(out)
    }

    private fun failure(s: Server, out: String, body: JsonObject?): String {
        if (body == null) {
            return when {
                // These are usage messages for an unknown subcommand. They are checked before "not
                // found", so an older LibreBackup reads as too old rather than missing.
                out.contains("invalid choice") || out.contains("usage:") ||
                    out.contains("unrecognized") -> NEEDS_NEWER
                out.contains("not found") -> "${s.name} has no LibreBackup."
                else -> "${s.name} didn't answer."
            }
        }
        val err = body["error"]
        (err as? JsonObject)?.get("message")?.jsonPrimitive?.contentOrNull?.let { return it }
        return (err as? JsonPrimitive)?.contentOrNull ?: "LibreBackup said no."
    }

    // ── reading ──────────────────────────────────────────────────────

    /** Company status, location list and location status in one round
     *  trip, each section marked by an @@name line. */
    private val READ =
        "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "echo @@company; \$S librebackup company status hetzner --json 2>&1\n" +
            "echo @@locations; \$S librebackup location list --json 2>&1\n" +
            "echo @@status; \$S librebackup location status --json 2>&1\n" +
            "echo @@end\n"

    suspend fun refresh(s: Server) {
        // While an action runs, refresh does nothing. Actions refresh through refresh0 instead.
        if (busy[s.id] != null && s.id !in innerRefresh) return
        if (blocker(s) != null) return

        val pass = try {
            c.caps.run(s, READ, 60)
        } catch (e: Exception) {
            errors[s.id] = "${s.name} didn't answer."; return
        }
        try {
            // Each "@@name" line opens a section that runs, lazily, up to the next "@@word" line
            // or the end of the output. For "@@company\n{…}\n@@locations\n…" this gives company →
            // "{…}\n". The closing "@@end" keeps the status section from running into whatever
            // follows it.
            val kinds = Regex("@@(\\w+)\\n([\\s\\S]*?)(?=@@\\w+\\n|\\z)")
                .findAll(pass.out).associate { it.groupValues[1] to it.groupValues[2] }
            val co = answer(kinds["company"].orEmpty())
            // An unreadable or refused company answer records an error and leaves the last reading
            // in states untouched.
            if (co == null || (co["ok"] as? JsonPrimitive)?.booleanOrNull == false) {
                errors[s.id] = failure(s, kinds["company"].orEmpty(), co)
                log(s, "look failed: ${errors[s.id]}")
                return
            }
            // When no Hetzner company row is found, the previous reading and any earlier error
            // both stay.
            parseState(co, answer(kinds["locations"].orEmpty()), answer(kinds["status"].orEmpty()))?.let {
                states[s.id] = it
                errors.remove(s.id)
            }
            log(s, "look: linked=${states[s.id]?.linked} box=${states[s.id]?.box?.id} tested=${states[s.id]?.tested} " +
                    "sources=${states[s.id]?.sources?.size}")
        } catch (e: Exception) {
            errors[s.id] = "${s.name} didn't answer."
        }
    }

    /**
     * Read the Hetzner company, its location and the sources' copies out
     * of the three answers. The company is the one whose id is "hetzner".
     */
    internal fun parseState(co: JsonObject, locs: JsonObject?, status: JsonObject?): HzState? {
        // A single "company" object wins. Otherwise the entry with id "hetzner" in "companies" is
        // used, and with neither the reading is null.
        val row = co["company"] as? JsonObject
            ?: (co["companies"] as? JsonArray)
                ?.firstOrNull { (it as? JsonObject)?.get("id")?.jsonPrimitive?.contentOrNull == "hetzner" } as? JsonObject
            ?: return null
        // The Hetzner location is picked by its kind.
        val maps = (locs?.get("locations") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        // The first location of kind "hetzner" is used. A null result here makes tick add one
        // before switching on.
        val spot = maps.firstOrNull {
            it["kind"]?.jsonPrimitive?.contentOrNull == "hetzner"
        }?.get("id")?.jsonPrimitive?.contentOrNull

        val srcs = (status?.get("sources") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map { src ->
            val outside = (src["outside"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            // The source's outside rows that are Hetzner ones.
            val here = outside.filter {
                it["kind"]?.jsonPrimitive?.contentOrNull == "hetzner"
            }
            // An "error" of null counts as no error.
            val err = here.firstNotNullOfOrNull { it["error"]?.takeIf { e -> e !is JsonNull }?.jsonPrimitive?.contentOrNull }
            val name = src["source"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val movedTo = ((src["retired"] as? JsonObject)?.get("moved_to") as? JsonPrimitive)
                ?.contentOrNull?.ifBlank { null }
            // A source counts as gone when the source itself is marked removed, or when any of its
            // outside rows is, of any kind.
            val gone = (src["removed"] as? JsonPrimitive)?.booleanOrNull == true ||
                outside.any { (it["removed"] as? JsonPrimitive)?.booleanOrNull == true }
            val goneRow = outside.firstOrNull { (it["removed"] as? JsonPrimitive)?.booleanOrNull == true }
            // The detail is taken in this order: the source's own text, the removed row's text,
            // then the first Hetzner row's text.
            val detail = (src["text"] as? JsonPrimitive)?.contentOrNull
                ?: (goneRow?.get("text") as? JsonPrimitive)?.contentOrNull
                ?: here.firstNotNullOfOrNull { it["text"]?.jsonPrimitive?.contentOrNull }
            HzSource(name, here.isNotEmpty(), detail, err, movedTo, gone)
        }.filter { it.name.isNotBlank() }

        return HzState(
            linked = row["linked"]?.jsonPrimitive?.booleanOrNull == true,
            box = parseBox(row["box"]),
            boxes = (row["boxes"] as? JsonArray).orEmpty().mapNotNull { parseBox(it) },
            tested = row["tested"]?.jsonPrimitive?.booleanOrNull == true,
            locationId = spot,
            sources = srcs,
        )
    }

    /** Run one script after the shell preamble, read one JSON answer,
     *  fail in user words. */
    internal suspend fun call(s: Server, script: String, timeout: Int): Pair<JsonObject?, String?> {
        val r = c.caps.run(
            s,
            "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" + script,
            timeout,
        )
        val body = answer(r.out)
        // Only an explicit "ok": false counts as failure. A missing "ok" is success.
        return if (body == null || (body["ok"] as? JsonPrimitive)?.booleanOrNull == false) null to failure(s, r.out, body)
               else body to null
    }

    // ── switches ─────────────────────────────────────────────────────

    /**
     * Hand the owner's Hetzner token to LibreBackup, optionally with the
     * box to use. Returns a failure line, or null when it worked.
     */
    suspend fun link(s: Server, boxId: String? = null): String? {
        blocker(s)?.let { return it }
        if (busy[s.id] != null) return "Already working on ${s.name}."
        val tok = token() ?: return "Link Hetzner first. The token is missing from LibreVault."
        if (boxId != null && !ID.matches(boxId)) return "That box id looks wrong."
        // The previous action's step lines, note and error are cleared before a new one starts.
        // testSteps survive everything except a new test.
        steps.remove(s.id); notes.remove(s.id); errors.remove(s.id)
        return try {
            // In the script below, the quoted heredoc delimiter stops the shell from expanding $,
            // backticks or backslashes inside the token.
            step(s, "Giving LibreBackup your Hetzner link…")
            // The token goes in on stdin, not on the command line.
            val script = "tok=\$(cat <<'LP_HZ_EOF_4b7a'\n$tok\nLP_HZ_EOF_4b7a\n)\n" +
                "printf '%s' \"\$tok\" | \$S librebackup company link hetzner${boxId?.let { " --box '$it'" } ?: ""} --json 2>&1\n" +
                "echo \"hz-link-rc=\$?\"\n"
            val (body, err) = withContext(c.p.io) { call(s, script, 90) }
            if (err != null) { log(s, "link failed: $err"); return err }
            // The link answer is read as a company object to learn the box chosen, if any.
            val box = parseState(body!!, null, null)?.box
            step(s, if (box != null) "Linked. Box: ${box.name}." else "Linked. Now choose the box.")
            refresh0(s)
            null
        } finally {
            busy.remove(s.id)
        }
    }

    /** Refresh while the busy line stays in place. */
    private suspend fun refresh0(s: Server) {
        // refresh returns at once while busy is set, so the server is marked for the inner
        // refresh instead. The busy line stays, so the single-action guard holds until the
        // caller's finally removes it.
        innerRefresh += s.id
        try {
            refresh(s)
        } finally {
            innerRefresh -= s.id
        }
    }

    /** Point LibreBackup at another box without sending the token again. */
    suspend fun chooseBox(s: Server, boxId: String): String? {
        blocker(s)?.let { return it }
        if (busy[s.id] != null) return "Already working on ${s.name}."
        if (!ID.matches(boxId)) return "That box id looks wrong."
        steps.remove(s.id); errors.remove(s.id)
        return try {
            step(s, "Choosing the box…")
            val (_, err) = withContext(c.p.io) {
                call(s, "\$S librebackup company link hetzner --no-token --box '$boxId' --json 2>&1\n", 60)
            }
            if (err != null) { log(s, "choose box failed: $err"); return err }
            refresh0(s)
            null
        } finally {
            busy.remove(s.id)
        }
    }

    /**
     * Run LibreBackup's box test, which works through a temporary
     * sub-account. Returns a failure line, or null when it passed.
     */
    suspend fun test(s: Server): String? {
        blocker(s)?.let { return it }
        if (busy[s.id] != null) return "Already working on ${s.name}."
        steps.remove(s.id); testSteps.remove(s.id); notes.remove(s.id); errors.remove(s.id)
        return try {
            step(s, "Testing the box with a temporary sub-account…")
            val pass = withContext(c.p.io) {
                c.caps.run(
                    s,
                    "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                        "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                        "\$S librebackup company test hetzner --json 2>&1\n",
                    150,
                )
            }
            val body = answer(pass.out)
            val parsed = parseTest(body)
            if (parsed.isNotEmpty()) testSteps[s.id] = parsed
            // An answer with steps goes on to the step-by-step verdict even when "ok" is false.
            // Without steps, only "ok": true gets past this point.
            val verdict = body != null && (parsed.isNotEmpty() || (body["ok"] as? JsonPrimitive)?.booleanOrNull == true)
            if (!verdict) {
                val m = failure(s, pass.out, body); log(s, "test failed: $m"); return m
            }
            parsed.forEach { log(s, "test: ${it.text} ${if (it.ok) "ok" else "FAILED"}") }
            // Passing needs "ok": true and every step ok. An empty step list with "ok": true
            // passes.
            val passed = (body!!["ok"] as? JsonPrimitive)?.booleanOrNull == true && parsed.all { it.ok }
            if (!passed) {
                val at = parsed.firstOrNull { !it.ok }?.text
                val msg = at?.let { "The test stopped at: $it." } ?: failure(s, pass.out, body)
                // Only an explicit "cleaned": false warns about a left-over sub-account.
                val cleaned = body["cleaned"]?.jsonPrimitive?.booleanOrNull == false
                return msg + if (cleaned) " The temporary sub-account may still be on the box: delete the one labelled zalvotix-test at Hetzner." else ""
            }
            // The pass is kept for this session and, when company keys are ready, on the device. A
            // failed save is ignored and leaves the session mark in place.
            passedHere += s.id
            runCatching { if (c.companyKeys.ready) c.companyKeys.save("hztest:${s.id}", "{\"tested\":true}") }
            notes[s.id] = "The test passed. The temporary sub-account is gone."
            refresh0(s)
            null
        } finally {
            busy.remove(s.id)
        }
    }

    /** The test's steps; a step without text is named by its id. */
    internal fun parseTest(body: JsonObject?): List<HzTestStep> {
        val a = body?.get("steps") as? JsonArray ?: return emptyList()
        return a.mapNotNull { it as? JsonObject }.map { m ->
            HzTestStep(
                text = m["text"]?.jsonPrimitive?.contentOrNull ?: m["id"]?.jsonPrimitive?.contentOrNull ?: "A step",
                ok = m["ok"]?.jsonPrimitive?.booleanOrNull == true,
            )
        }
    }

    /**
     * Switch copying of one source to Hetzner on or off. Switching on
     * adds the Hetzner location first when there is none yet.
     */
    suspend fun tick(s: Server, source: String, on: Boolean): String? {
        blocker(s)?.let { return it }
        if (busy[s.id] != null) return "Already working on ${s.name}."
        if (!NAME.matches(source)) return "That source name looks wrong."
        // Copies stay off until the test has passed.
        if (on && !tested(s)) return NEEDS_TEST
        steps.remove(s.id); notes.remove(s.id); errors.remove(s.id)
        return try {
            var loc = states[s.id]?.locationId
            if (on && loc == null) {
                step(s, "Adding the Hetzner place…")
                val (body, err) = withContext(c.p.io) {
                    call(s, "\$S librebackup location add hetzner --json 2>&1\n", 60)
                }
                if (err != null) { log(s, "location add failed: $err"); return err }
                // The last Hetzner entry in the returned list is taken as the new location.
                loc = (body!!["locations"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
                    .lastOrNull { it["kind"]?.jsonPrimitive?.contentOrNull == "hetzner" }
                    ?.get("id")?.jsonPrimitive?.contentOrNull
                if (loc == null) return "LibreBackup didn't say where it put the Hetzner place."
            }
            // Switching off with no location known returns null without running anything. A
            // location id is placed inside single quotes in the script, so it must match ID first.
            if (!ID.matches(loc ?: return null)) return "LibreBackup gave a place name that looks wrong."
            step(s, if (on) "Making this source's own folder on the box and sending a test copy…" else "Stopping the copies…")
            val (body, err) = withContext(c.p.io) {
                call(s, "\$S librebackup source outside '$source' --location '$loc' --${if (on) "on" else "off"} --json 2>&1\n", 170)
            }
            if (err != null) { log(s, "tick failed: $err"); return err }
            val parsed = (body!!["outside"] as? JsonArray).orEmpty()
                .mapNotNull { it as? JsonObject }
                .firstNotNullOfOrNull { it["text"]?.jsonPrimitive?.contentOrNull }
            if (on) step(s, "Done. The test copy worked.")
            // LibreBackup's own text for the first outside row becomes the note when there is one.
            notes[s.id] = if (on) parsed ?: "Outside copy: Hetzner box"
                          else "Stopped copying ${if (source == "this-server") "this server" else source} to Hetzner."
            refresh0(s)
            null
        } finally {
            busy.remove(s.id)
        }
    }

    /** Delete the copy of one source at Hetzner. */
    suspend fun forgetCopy(s: Server, source: String): String? {
        blocker(s)?.let { return it }
        if (busy[s.id] != null) return "Already working on ${s.name}."
        if (!NAME.matches(source)) return "That source name looks wrong."
        steps.remove(s.id); notes.remove(s.id); errors.remove(s.id)
        return try {
            step(s, "Deleting the copy at Hetzner…")
            val (_, err) = withContext(c.p.io) {
                call(s, "\$S librebackup source forget-copy '$source' --yes --json 2>&1\n", 170)
            }
            if (err != null) { log(s, "forget-copy failed: $err"); return err }
            notes[s.id] = "The copy of $source at Hetzner was deleted."
            refresh0(s)
            null
        } finally {
            busy.remove(s.id)
        }
    }

    /** Drop everything kept for a server. */
    fun forget(id: String) { states.remove(id); steps.remove(id); testSteps.remove(id); errors.remove(id); notes.remove(id); busy.remove(id) }

    private fun parseBox(el: JsonElement?): HzBox? {
        val o = el as? JsonObject ?: return null
        val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return null
        // The name is the first non-blank of name, label or username. For id 7 with none of these,
        // the name is "Storage Box 7". A box without an id is dropped.
        val name = listOf("name", "label", "username").firstNotNullOfOrNull { o[it]?.jsonPrimitive?.contentOrNull?.ifBlank { null } }
            ?: "Storage Box $id"
        return HzBox(id, name)
    }

    companion object {
        const val NEEDS_NEWER = "This LibreBackup is too old to send copies to Hetzner. Update it first."
        const val NEEDS_TEST = "Test it first. Nothing is copied to Hetzner until the test has passed."
        /**
         * ID allows 1 to 64 letters, digits, dots, underscores and hyphens, with no quote, space
         * or other shell character. This lets it sit inside single quotes in a script.
         */
        private val ID = Regex("[A-Za-z0-9._-]{1,64}")
        /**
         * Same character set as ID, but the first character must be a letter or digit, so a source
         * name can never start with "-".
         */
        private val NAME = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,63}")
    }
}
