package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server

/**
 * LibreConnect, as a thing the app does: putting a server that sits behind a router
 * on a relay you control, and asking a relay you run for a join code.
 *
 * Join codes are not kept: they go to the server on stdin and are never put on a
 * command line.
 */
class ConnectHub(private val controller: Controller) {

    // True while turnOn runs; message holds the last outcome for the UI.
    var working by mutableStateOf(false)
    var message by mutableStateOf("")

    // What each server's LibreConnect agent says it is doing, read from the box.
    val states = mutableStateMapOf<String, ConnectState>()

    /** The last thing we could learn about whether a server needs a relay at all. */
    val exposure = mutableStateMapOf<String, Exposure>()

    // RELAY admits no shell metacharacter, and that has to stay so: the relay is put
    // inside single quotes in the enrolment script.
    private val RELAY = Regex("[A-Za-z0-9.-]{1,253}(:[0-9]{1,5})?")
    private val CODE = Regex("lpc1-[a-z2-7]{8}-[a-z2-7]{32}")

    /**
     * Each test trims its own input, so " relay.example:7000 " passes. A leading "-" would be read
     * as an option, and a name without a dot such as "localhost" is refused.
     */
    fun relayOk(r: String): Boolean =
        RELAY.matches(r.trim()) && !r.trim().startsWith("-") && r.trim().contains('.')

    /** The `@host` part is not checked, only the code before it. */
    fun codeOk(code: String): Boolean =
        CODE.matches(code.trim().substringBefore('@').lowercase())

    /**
     * PUBLIC when any address is not private, BEHIND_ROUTER when all are private,
     * UNKNOWN when there is no address to go by.
     */
    fun classify(addresses: List<String>): Exposure {
        if (addresses.isEmpty()) return Exposure.UNKNOWN
        // A single non-private address is enough to call the server PUBLIC.
        val anyPublic = addresses.any { !Commands.isPrivateAddress(it) }
        return if (anyPublic) Exposure.PUBLIC else Exposure.BEHIND_ROUTER
    }

    /**
     * Defaulting. Only a server known to sit behind a router is offered a relay;
     * anything else is left without one.
     */
    fun suggest(e: Exposure): ConnectKind = when (e) {
        Exposure.PUBLIC -> ConnectKind.NOT_NEEDED
        Exposure.BEHIND_ROUTER -> ConnectKind.OWN_RELAY
        Exposure.UNKNOWN -> ConnectKind.NOT_NEEDED
    }

    /** One sentence about why, for the dialog. */
    fun line(e: Exposure): String = when (e) {
        Exposure.PUBLIC -> "This server has a public address, so devices can reach it directly."
        Exposure.BEHIND_ROUTER -> "This server is behind a router, so a relay is how you reach it from outside."
        Exposure.UNKNOWN -> "The app can't tell where this server sits. A relay does no harm if it is behind a router."
    }

    // ── what the relay server is for ───────────────────────────────────────────────

    /**
     * Your own relays: the other servers you manage that have the connect app and that
     * the app can reach over SSH.
     */
    fun relays(except: Server): List<Server> =
        controller.servers.filter { it.id != except.id && "connect" in (it.apps ?: emptyList()) &&
            controller.hasSsh(it) }

    // ── what the box says about itself ─────────────────────────────────────────────

    /** How this server looks from the outside. */
    suspend fun detect(s: Server): Exposure {
        // No SSH, so the server's own addresses can't be read. Go by the address we know it by.
        if (!controller.hasSsh(s)) {
            // The SSH target's host is preferred over s.host. A blank host yields an empty list,
            // and so UNKNOWN.
            val tgt = Commands.sshTarget(s, controller.hosts)?.first ?: s.host.ifBlank { null }
            val e = classify(listOfNotNull(tgt))
            exposure[s.id] = e
            return e
        }
        val r = controller.caps.run(s,
            "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "ip -4 -o addr show scope global 2>/dev/null | awk '{print \"addr=\" \$4}' | cut -d/ -f1; echo addr-end\n",
            20)
        // Only lines carrying the addr= prefix count. If the command failed and printed none, the
        // result is UNKNOWN.
        val addrs = r.out.lineSequence().map { it.trim() }
            .filter { it.startsWith("addr=") }.map { it.removePrefix("addr=") }.toList()
        val e = classify(addrs)
        exposure[s.id] = e
        return e
    }

    suspend fun status(s: Server): ConnectState? {
        // Status is a read, and its --json output is what gets parsed.
        val r = controller.caps.run(s, LpCli.script(arrayOf("security", "connect", "status", "--json"), 30),
            45)
        // When the output is not JSON, states is left as it was.
        val j = LpCli.json(r.out) ?: return null
        val st = ConnectState(
            enrolled = j.bool("enrolled"),
            enabled = j.bool("enabled"),
            relay = j.str("relay"),
            state = j.str("state"),
        )
        states[s.id] = st
        return st
    }

    // ── the button ─────────────────────────────────────────────────────────────────

    /**
     * The whole thing: put this server on a relay you run.
     *
     * When the enrolment fails because the private network has to be on first, the
     * script turns the VPN on and enrols again. Success is only reported once the
     * server's LibreConnect agent says it is running. Returns null on success, else
     * the message to show.
     */
    suspend fun turnOn(s: Server, relay: String, code: String): String? {
        if (working) return "Already working."
        // The code is lowercased and cut at '@' before it is checked, so the string that passes
        // codeOk is the same string placed between single quotes in the script. RELAY keeps quotes
        // out of the relay, and CODE's alphabet keeps them out of the code.
        val rly = relay.trim(); val cd = code.trim().lowercase().substringBefore('@')
        if (!relayOk(rly)) return "The relay's address looks wrong."
        if (!codeOk(cd)) return "That isn't a join code (they start with lpc1-)."
        if (!controller.hasSsh(s)) return "The app needs an SSH login to ${s.name}."

        // This is set only after validation, so a refused input never touches working or message.
        // The finally block clears working on every later return.
        working = true; message = ""
        try {
            // The code reaches the CLI on stdin, so it never shows up on a command line.
            // The manager's name is taken from the installed CLI, and lpx runs the CLI
            // as that user. `security vpn on` runs with stdin closed.
            val script =
                "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                "lp=\$(command -v zalvotix) || { echo lp-no-cli; exit 127; }\n" +
                "mgr=\$(sed -n 's/^CHECK_USER=\"\\([^\"]*\\)\".*/\\1/p' \"\$lp\" | head -1)\n" +
                "lpx() { if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- timeout 120 zalvotix \"\$@\"; else sudo -n runuser -u \"\$mgr\" -- timeout 120 zalvotix \"\$@\"; fi; else timeout 120 zalvotix \"\$@\"; fi; }\n" +
                "out=\$(printf '%s\\n' '$cd' | lpx security connect enrol '$rly' 2>&1); rc=\$?\n" +
                "if [ \$rc != 0 ] && printf '%s' \"\$out\" | grep -qi 'private network on first'; then lpx security vpn on </dev/null >/dev/null 2>&1; echo lp-vpn-turned-on; out=\$(printf '%s\\n' '$cd' | lpx security connect enrol '$rly' 2>&1); rc=\$?; fi\n" +
                "echo \"lp-connect-rc=\$rc\"; printf '%s\\n' \"\$out\" | tail -3\n"
            val r = controller.caps.run(s, script, 180)

            // The script prints this and exits 127 when no zalvotix command is on PATH.
            if (r.out.contains("lp-no-cli")) {
                return "ZalvoTix isn't on ${s.name}.".also { message = it }
            }

            // This is null when the script died before echoing its marker. Only an explicit 0
            // counts as success; null or any other code falls through to the failure message.
            val rc = Regex("lp-connect-rc=(\\d+)").find(r.out)?.groupValues?.get(1)?.toInt()
            if (rc == 0) {
                // This also refreshes states[s.id], unless the output was not JSON.
                val st = status(s)
                // Enrolled is not enough: the agent has to be enabled and running too.
                val up = st?.enrolled == true && st.enabled && st.state == "running"
                if (!up) {
                    // str() gives "" for a missing key, so a blank state reads "no state". A null
                    // st means status returned no JSON at all.
                    val got = st?.state?.ifBlank { "no state" } ?: "no answer"
                    return "${s.name} joined, but the LibreConnect agent isn't running yet ($got)."
                        .also { message = it }
                }
                // The script prints this marker only after the first enrol failed for lack of the
                // private network and `vpn on` was run.
                val vpn = "lp-vpn-turned-on" in r.out
                controller.users.log(s, "Turned on LibreConnect through $rly" +
                    if (vpn) " (and turned on its private network, which LibreConnect needs first)" else "")
                message = "${s.name} is reachable through $rly." +
                    if (vpn) " Its private network (VPN) was off, so it was turned on too: LibreConnect needs it." else ""
                return null
            }

            // The last line the enrolment printed, else a plain sentence.
            val line = r.out.lineSequence().map { it.trim() }
                .filter { it.isNotBlank() && !it.startsWith("lp-connect-rc") }
                .lastOrNull()
            // The output is capped at 160 characters so a long CLI line cannot flood the dialog.
            return (line?.take(160) ?: "${s.name} didn't join the relay.").also { message = it }
        } finally { working = false }
    }

    // ── a join code from a relay you run ───────────────────────────────────────────

    /**
     * Ask the relay for a join code, labelled with the other server's name.
     * Returns the code, or null with [message] set.
     */
    suspend fun codeFrom(relay: Server, forServer: Server): String? {
        // Only letters and digits survive, which keeps the label shell-safe. For example, "Box-1
        // (home)" becomes "box1home", and a name with neither becomes "server".
        val label = forServer.name.lowercase().filter { it.isLetterOrDigit() }.take(40)
            .ifBlank { "server" }

        val script = LpCli.script(arrayOf("app", "tool", "connect", "new_code", "label=$label"), 60)
        val r = controller.caps.run(relay, script, 90)

        // The optional "@host" tail is kept in the returned code. codeOk ignores it and turnOn
        // strips it before enrolling.
        return Regex("lpc1-[a-z2-7]{8}-[a-z2-7]{32}(@[A-Za-z0-9.:-]+)?").find(r.out)?.value
            ?: run { message = "${relay.name} didn't make a code."; null }
    }

    // ── reading the status JSON ────────────────────────────────────────────────────

    private fun JsonObject.str(k: String) = (get(k) as? JsonPrimitive)?.contentOrNull ?: ""
    /**
     * A missing or non-boolean value counts as false.
     */
    private fun JsonObject.bool(k: String) = (get(k) as? JsonPrimitive)?.booleanOrNull == true

    companion object {
        const val HOSTED_RELAY = "connect.hosted-relay.example"
    }
}
