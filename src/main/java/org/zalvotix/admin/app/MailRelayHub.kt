package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonPrimitive
import kotlin.coroutines.cancellation.CancellationException
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.model.Server

/**
 * Makes a server the outbound mail relay of a home server: installs LibrePost
 * on it and pairs the two over SSH, then reads back whether the link is up.
 */
class MailRelayHub(private val controller: Controller) {

    /**
     * Rows for the current run, replaced by begin() each time install or pair starts.
     */
    val steps = mutableStateListOf<KindRow>()
    var running by mutableStateOf(false)
    var message by mutableStateOf("")
    var relay by mutableStateOf<Server?>(null)
    var home by mutableStateOf<Server?>(null)

    /**
     * The mail domain a relay should carry for [home]. Null when there is none.
     * Taken from the domains that have mail on [home], else from the DNS rows
     * wanted for it.
     */
    fun mailDomain(home: Server?): String? {
        val h = home ?: return null

        // An override decides alone: if it returns null, the controller's rows are not consulted.
        domainOverride?.let { return it(h) }

        // The first mail domain that lists this home server; the DNS rows are used only when there
        // is none.
        val best = controller.domains.rows().firstOrNull { it.mail && it.servers.any { server -> server.id == h.id } }?.name

        return if (best != null) {
            best.lowercase()
        } else {
            (controller.dnsWanted.rows[h.id] ?: emptyList()).firstOrNull()?.domain?.lowercase()
        }
    }

    /** When set, decides the mail domain instead of the controller's rows. */
    internal var domainOverride: ((Server) -> String?)? = null

    /**
     * The name a relay would get for [home]: `post.` in front of its mail domain.
     */
    fun relayName(home: Server?): String? {
        val domain = mailDomain(home) ?: return null
        // Mail domain "example.org" gives "post.example.org"; a domain that Zone rejects gives
        // null.
        return if (Zone.validDomain(domain)) "post.$domain" else null
    }

    fun installRows(): Array<Pair<String, String>> = arrayOf(
        "name" to "Give the relay its name",
        "app" to "Install LibrePost",
        "start" to "Start the relay",
    )

    /**
     * @param homeHint the home server the relay is for; its mail domain gives
     *   the relay its name.
     */
    suspend fun install(relay: Server, homeHint: Server?): String? {
        // One run at a time: a second call while running leaves the steps and servers as they are.
        if (running) return "Already working."
        this.relay = relay
        this.home = homeHint

        // Rows are replaced and the message cleared before any check, so an early failure is shown
        // against these rows.
        begin(*installRows())
        running = true
        return try {
            if (!controller.hasSsh(relay)) return fail("name", "${relay.name} needs an SSH login here.").also { running = false }

            controller.caps.probe(relay, force = true)
            val state = controller.caps.of(relay)
            if (state == null || !state.lp) return fail("name", "ZalvoTix isn't on ${relay.name} yet, and LibrePost runs inside it.").also { running = false }
            if (!state.canAct) return fail("name", state.sudoNote ?: "${relay.name} needs a login that can use sudo.").also { running = false }

            row("name").state = LinkStep.State.WORKING
            val name = relayName(homeHint)
            if (name == null) {
                return fail(
                    "name",
                    "LibrePost needs a name such as post.example.org, and ${homeHint?.name ?: "your home server"} has no mail domain the app knows. Add the domain to ${homeHint?.name ?: "it"} first.",
                ).also { running = false }
            }
            row("name").state = LinkStep.State.DONE
            row("name").note = name

            row("app").state = LinkStep.State.WORKING
            // Skips installing when the app is already recorded for the relay. A null app list
            // counts as empty.
            if (Product.LIBREPOST.id !in (relay.apps ?: emptyList())) {
                val out = controller.caps.run(
                    relay,
                    LpCli.script(arrayOf("app", "install", "librepost"), timeoutSec = 3300),
                    timeoutSec = 3400,
                )
                if ("lp-no-cli" in out.out) return fail("app", "ZalvoTix isn't on ${relay.name}.").also { running = false }
                if (out.exit != 0) return fail("app", lastLine(out.out) ?: "ZalvoTix couldn't install LibrePost (exit code ${out.exit}).").also { running = false }
            }

            // The relay's own name, saved with --no-apply; the provision step
            // below comes after it.
            val hostname = controller.caps.run(
                relay,
                LpCli.script(
                    arrayOf("config", "update", "CFG_LIBREPOST_HOSTNAME=$name", "--no-apply"),
                    timeoutSec = 90,
                ),
                timeoutSec = 120,
            )
            if (hostname.exit != 0) {
                return fail("app", lastLine(hostname.out) ?: "LibrePost's name couldn't be saved.").also { running = false }
            }
            // distinct() keeps the id from appearing twice when LibrePost was already listed.
            controller.upsertApps(relay, (relay.apps.orEmpty() + Product.LIBREPOST.id).distinct())
            row("app").state = LinkStep.State.DONE

            row("start").state = LinkStep.State.WORKING
            val start = controller.caps.run(
                relay,
                LpCli.script(arrayOf("librepost", "provision"), timeoutSec = 600),
                timeoutSec = 700,
            )
            if (start.exit != 0) return fail("start", lastLine(start.out) ?: "The relay didn't start (exit code ${start.exit}).").also { running = false }
            row("start").state = LinkStep.State.DONE
            row("start").note = "Accepts mail only for your own domains"

            message = "${relay.name} is a mail relay."
            // Rechecked and reprobed so the stored state shows the relay's new app.
            controller.check(relay)
            controller.caps.probe(relay, force = true)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "Something went wrong (${e::class.simpleName})."
        } finally {
            running = false
        }
    }

    fun pairRows(home: Server, relay: Server): Array<Pair<String, String>> = arrayOf(
        "code" to "Ask ${relay.name} for a pairing code",
        "use" to "Hand it to ${home.name}",
        "check" to "Check that mail can flow",
    )

    suspend fun pair(home: Server, relay: Server): String? {
        if (running) return "Already working."
        this.relay = relay
        this.home = home

        begin(*pairRows(home, relay))
        running = true
        var relaySide = false
        return try {
            if (!controller.hasSsh(home) || !controller.hasSsh(relay)) {
                return fail("code", "Both servers need an SSH login here.").also { running = false }
            }

            // Both sides have to run ZalvoTix, with a login that can use
            // sudo, before either is asked anything.
            for (server in listOf(home, relay)) {
                controller.caps.probe(server, force = true)
                val state = controller.caps.of(server)
                if (state == null || !state.lp) {
                    return fail("code", "ZalvoTix isn't on ${server.name}.").also { running = false }
                }
                if (!state.canAct) {
                    return fail("code", state.sudoNote ?: "${server.name} needs a login that can use sudo.").also { running = false }
                }
            }

            row("code").state = LinkStep.State.WORKING
            val code = controller.caps.run(relay, codeScript(), timeoutSec = 120)
            // Set only once the relay has been asked for a code. From here on an exception also
            // unpairs the relay, while an earlier failure leaves it untouched.
            relaySide = true
            if ("lp-no-cli" in code.out) return fail("code", "ZalvoTix isn't on ${relay.name}.").also { running = false }
            // Takes the first match in the output, between 20 and 4000 characters after the
            // prefix.
            val pairCode = Regex("LPOST1-[A-Za-z0-9_=-]{20,4000}").find(code.out)?.value
            if (pairCode == null) {
                return fail("code", errorLine(code.out) ?: "${relay.name} didn't make a pairing code. Is its relay running?").also { running = false }
            }
            row("code").state = LinkStep.State.DONE
            row("code").note = "A code that works once"

            row("use").state = LinkStep.State.WORKING
            val use = controller.caps.run(home, useScript(pairCode), timeoutSec = 400)
            // No `lp-use-rc=` line counts as a failure, for example when mktemp fails and the
            // script exits before printing it.
            val failure = Regex("lp-use-rc=(\\d+)").find(use.out)?.groupValues?.get(1)?.toIntOrNull()
            if ("lp-no-cli" in use.out) {
                undo(relay)
                return fail("use", "ZalvoTix isn't on ${home.name}.").also { running = false }
            }
            if (failure == null || failure != 0) {
                undo(relay)
                return fail("use", errorLine(use.out) ?: "${home.name} didn't take the code. Its mail server may not be running.").also { running = false }
            }
            row("use").state = LinkStep.State.DONE
            row("use").note = "${home.name}'s mail now goes through ${relay.name}"

            // `use` returning is not the same as the tunnel answering, so ask
            // the home server a few times. Failing this still leaves the link
            // made.
            row("check").state = LinkStep.State.WORKING
            var up = false
            // Up to 6 status runs with a 5 s pause after each miss, which is about 30 s of waiting
            // on top of the runs.
            for (attempt in 0 until 6) {
                up = try {
                    val status = controller.caps.run(
                        home,
                        LpCli.script(arrayOf("librepost", "home", "--json"), timeoutSec = 90),
                        timeoutSec = 120,
                    )
                    homeUp(status.out)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    false
                }
                if (up) break
                controller.p.sleep(5_000L)
            }
            if (!up) {
                // Not rolled back: the link is recorded anyway.
                row("check").state = LinkStep.State.FAILED
                row("check").note = "The link is set up but the tunnel hasn't answered yet. It is checked again by itself."

                // The link is stored even though the check failed. "homeId:relayId" is the key,
                // and distinct() stops a second pairing from adding it twice.
                controller.updateSettings(controller.settings.copy(mailLinks = (controller.settings.mailLinks + "${home.id}:${relay.id}").distinct()))

                message = "${home.name} is linked to ${relay.name}, but the tunnel hasn't answered yet."
                return message.also { running = false }
            }
            row("check").state = LinkStep.State.DONE
            row("check").note = "The tunnel is up"

            controller.updateSettings(controller.settings.copy(mailLinks = (controller.settings.mailLinks + "${home.id}:${relay.id}").distinct()))
            controller.users.log(home, "Mail goes through the relay ${relay.name}")
            message = "${home.name}'s mail now goes through ${relay.name}."
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The undo is wrapped so that a failure while unpairing cannot replace the error
            // returned here.
            if (relaySide) runCatching { undo(relay) }
            "Something went wrong (${e::class.simpleName})."
        } finally {
            running = false
        }
    }

    /**
     * Unpairs the relay, ignoring any failure.
     */
    private suspend fun undo(relay: Server) {
        // Any exception from the run is swallowed, so callers can unpair on any error path without
        // a second failure.
        runCatching {
            controller.caps.run(
                relay,
                LpCli.script(arrayOf("librepost", "unpair"), timeoutSec = 120),
                timeoutSec = 150,
            )
        }
    }

    private fun begin(vararg rows: Pair<String, String>) {
        steps.clear()
        rows.forEach { steps.add(KindRow(it.first, it.second)) }
        message = ""
    }

    /**
     * Throws when [id] is not among the rows passed to begin(), so ids used in install and pair
     * must match installRows and pairRows.
     */
    private fun row(id: String) = steps.first { it.id == id }

    private fun fail(id: String, why: String): String {
        row(id).state = LinkStep.State.FAILED
        row(id).note = why
        message = why
        return why
    }

    /**
     * Skips the `lp-` marker lines and keeps at most 160 characters for display.
     */
    private fun lastLine(out: String): String? =
        out.lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() && !it.startsWith("lp-") }?.take(160)

    /**
     * The last line of [out] that can be shown as an error: terminal colour
     * codes removed, and no line that carries a pairing code.
     */
    private fun errorLine(out: String): String? =
        out.lineSequence()
            .map { it.trim().replace(Regex("\u001B\\[[0-9;?]*[ -/]*[@-~]"), "") }
            .lastOrNull { it.isNotBlank() && !it.startsWith("lp-") && !it.contains("LPOST1-") }
            ?.take(160)

    /**
     * True when [json], from `librepost home --json`, says the home server is
     * paired and its tunnel is up.
     */
    fun homeUp(json: String): Boolean {
        val obj = LpCli.json(json) ?: return false
        // Accepts a JSON true or the string "true"; any other value, a missing key or JSON that
        // cannot be parsed gives false.
        return (obj["paired"] as? JsonPrimitive)?.content == "true" &&
            (obj["tunnel_up"] as? JsonPrimitive)?.content == "true"
    }

    // --- The code travels through a file, never on a command line. -----------

    /**
     * Runs `zalvotix librepost code` on the relay, as ZalvoTix's own user
     * when that is another one, under `script`.
     */
    internal fun codeScript(): String = """
        PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
        if [ "$(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
        lp=${'$'}(command -v zalvotix) || { echo lp-no-cli; exit 127; }
        mgr=${'$'}(sed -n 's/^CHECK_USER="\([^"]*\)".*/\1/p' "${'$'}lp" | head -1)
        command -v script >/dev/null 2>&1 || { echo 'The relay has no script command.'; exit 1; }
        if [ -n "${'$'}mgr" ] && [ "${'$'}mgr" != "${'$'}(id -un)" ]; then if [ "${'$'}(id -u)" = 0 ]; then runuser -u "${'$'}mgr" -- env LP_NO_BANNER=1 timeout 300 script -qec 'zalvotix librepost code' /dev/null </dev/null; else sudo -n runuser -u "${'$'}mgr" -- env LP_NO_BANNER=1 timeout 300 script -qec 'zalvotix librepost code' /dev/null </dev/null; fi
        else LP_NO_BANNER=1 timeout 300 script -qec 'zalvotix librepost code' /dev/null </dev/null; fi

    """.trimIndent()

    /**
     * @param code a pairing code; it is written to a private file on the home
     *   server and handed to `use --code-file`.
     */
    internal fun useScript(code: String): String {
        // The pattern admits only letters, digits, `_`, `=` and `-`, with no quote, space or shell
        // character, so the code can sit inside the single quotes of `printf` below as it is.
        require(code.matches(Regex("LPOST1-[A-Za-z0-9_=-]+"))) { "not a pairing code" }
        // The file is made by mktemp and set to mode 600 before the code is written into it, then
        // given to ZalvoTix's user so that user can read and delete it. `rm -f` runs again
        // afterwards in case `use` left the file behind, and rc is saved straight after `use` so
        // that `rm` cannot overwrite it.
        return """
            PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
            if [ "$(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
            lp=${'$'}(command -v zalvotix) || { echo lp-no-cli; exit 127; }
            mgr=${'$'}(sed -n 's/^CHECK_USER="\([^"]*\)".*/\1/p' "${'$'}lp" | head -1)
            f=${'$'}(${'$'}S mktemp /run/lppost.XXXXXX) || exit 1
            ${'$'}S chmod 600 "${'$'}f"; [ -n "${'$'}mgr" ] && ${'$'}S chown "${'$'}mgr" "${'$'}f"
            printf '%s' '$code' | ${'$'}S tee "${'$'}f" >/dev/null
            if [ -n "${'$'}mgr" ] && [ "${'$'}mgr" != "${'$'}(id -un)" ]; then if [ "${'$'}(id -u)" = 0 ]; then runuser -u "${'$'}mgr" -- env LP_NO_BANNER=1 timeout 300 zalvotix librepost use --code-file "${'$'}f" --delete-code-file </dev/null; else sudo -n runuser -u "${'$'}mgr" -- env LP_NO_BANNER=1 timeout 300 zalvotix librepost use --code-file "${'$'}f" --delete-code-file </dev/null; fi
            else LP_NO_BANNER=1 timeout 300 zalvotix librepost use --code-file "${'$'}f" --delete-code-file </dev/null; fi
            rc=${'$'}?
            ${'$'}S rm -f "${'$'}f"
            echo "lp-use-rc=${'$'}rc"
            
        """.trimIndent()
    }

    /**
     * A run that stops early leaves its later rows WAITING, so this stays false and only [failed]
     * reports the stop. With no run yet, steps is empty and this is false.
     */
    val finished: Boolean
        get() = steps.isNotEmpty() && !running && steps.none { it.state == LinkStep.State.WAITING || it.state == LinkStep.State.WORKING }

    val failed: Boolean
        get() = steps.any { it.state == LinkStep.State.FAILED }
}
