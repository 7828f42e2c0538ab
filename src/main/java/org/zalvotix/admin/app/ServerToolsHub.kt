package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SecretKind

/**
 * The per-server tools: the machine check, the control-panel sign-in
 * (show or reset), the control-panel repair and the system-parts update.
 *
 * Their state lives here; everything they reach on a server goes
 * through [controller].
 */
class ServerToolsHub(
    private val controller: Controller,
) {

    val checks: SnapshotStateMap<String, CheckView> = mutableStateMapOf()

    // servers whose check has just passed, so the install that follows
    // isn't stopped at the check again. Memory only.
    private val passed = mutableSetOf<String>()

    /** The oldest ZalvoTix that can answer the check from here. */
    private val CHECK_SINCE = "0.2.3"

    /**
     * The same installer serves the check and the update.
     */
    private val INSTALLER = "https://get.installer.example/install.sh"

    fun open(s: Server, tool: String) {
        // these tools keep no record between visits, so a revisit must not
        // hand back the last trip's answer.
        when (tool) {
            "access" -> controller.backupAccess.views.remove(s.id)
            "precheck" -> checks.remove(s.id)
            "relay" -> controller.relay.views.remove(s.id)
        }
        // The old answer is cleared before the screen opens, so the tool never shows the last
        // visit's result.
        controller.go(Screen.Tool(s.id, tool))
    }

    /**
     * Whether installing [s] should stop at the check screen first.
     *
     * Only a server reachable over SSH is checked; one that has just
     * passed goes straight on to the install.
     */
    fun gate(s: Server): Boolean {
        // The pass is used once: it is taken out here, so the next install of this server is
        // checked again.
        if (s.id in passed) {
            passed.remove(s.id)
            return false
        }
        // Without SSH there is no way to run the check, so the install goes ahead unchecked.
        if (!controller.hasSsh(s)) return false
        open(s, "precheck")
        return true
    }

    /** The check has passed. Step in to the install it was ahead of. */
    fun installAfterCheck(s: Server) {
        // The server is marked passed before the install starts, so when the install asks [gate]
        // it goes straight through once.
        passed.add(s.id)
        controller.goBack()
        controller.installProduct(s, Product.ZALVOTIX)
    }

    /** Whether [s] runs a ZalvoTix control panel these tools can work on. */
    fun hasPanelTools(s: Server): Boolean {
        // Known caps decide; the stored runsZalvoTix flag counts only when caps are unknown.
        val caps = controller.caps.of(s)
        // a backup machine runs no ZalvoTix, so these tools do not apply to it
        val isPanel = !controller.backupServers.isBackupOnly(s) &&
            (caps?.lp == true || (caps == null && s.runsZalvoTix == true))
        return isPanel
    }

    /** Check whether the machine is fit for ZalvoTix; the answer lands in [checks]. */
    suspend fun check(s: Server) {
        checks[s.id] = CheckView(MachinePhase.RUNNING)
        // a backup server is never asked for the ZalvoTix check.
        val isPanel = !controller.backupServers.isBackupOnly(s) &&
            (controller.caps.of(s)?.lp == true || (controller.caps.of(s) == null && s.runsZalvoTix == true))
        // Any exception from the remote call or the parse ends as a plain FAILED view, never a
        // stuck RUNNING.
        checks[s.id] = try {
            if (isPanel) {
                val r = controller.health.lp(s, *arrayOf("system", "check", "--json"), timeoutSec = 120)
                val outcome = MachineCheck.parse(r.out)
                // The missing-CLI marker is tested first, because that reply can also carry a
                // parseable body or exit code.
                if ("lp-no-cli" in r.out) {
                    CheckView(MachinePhase.FAILED, message = "ZalvoTix isn't on ${s.name}.", installed = true)
                } else if (r.exit == 255 || r.timedOut) {
                    CheckView(MachinePhase.FAILED, message = "Couldn't reach ${s.name} over SSH.", installed = true)
                } else {
                    // a ZalvoTix older than CHECK_SINCE has no check, so a missing
                    // answer from one reads as too old rather than broken.
                    val ver = controller.caps.of(s)?.lpVersion
                    // Too old is claimed only when there is no answer and the version is known and
                    // below CHECK_SINCE; an unknown version falls through to the other cases.
                    val tooOld = outcome == null && ver != null && !LpCli.atLeast(ver, CHECK_SINCE)
                    val denied = "password is required" in (r.out + r.err) ||
                        "a terminal is required" in (r.out + r.err)
                    when {
                        tooOld -> CheckView(
                            MachinePhase.UNSUPPORTED,
                            message = "This ZalvoTix is too old to check from here. Update it, then try again.",
                            installed = true,
                        )
                        denied -> CheckView(
                            MachinePhase.FAILED,
                            message = "This login can't use sudo without a password, so the check can't run. " +
                                "The root login or a sudo grant is needed.",
                            installed = true,
                        )
                        outcome == null -> CheckView(
                            MachinePhase.FAILED,
                            message = "${s.name} didn't send back a check.",
                            installed = true,
                        )
                        else -> CheckView(MachinePhase.DONE, outcome, installed = true)
                    }
                }
            } else {
                // Where ZalvoTix is not installed yet there is no lpadmin
                // to ask, so this asks the installer itself under --check.
                val script = buildString {
                    // These checks read command output, so they get a fixed PATH
                    // and no localised messages.
                    append("PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n")
                    // sudo -n never prompts, so a login without passwordless sudo fails fast with
                    // the text matched below instead of hanging.
                    append("if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n")
                    // The no-curl guard stays above the fetch, so a machine without
                    // curl isn't reported as unable to reach the installer.
                    append("command -v curl >/dev/null 2>&1 || { echo lp-check-nocurl; exit 0; }\n")
                    // The script stops here if no temp file can be made, before anything is
                    // downloaded.
                    append("f=\$(mktemp) || exit 1\n")
                    // stdin from /dev/null keeps the installer from waiting on input; 2>&1 puts
                    // its errors in the output the checks below read, and the rc marker comes
                    // after it.
                    append("if curl -fsSL --max-time 60 $INSTALLER -o \"\$f\"; then \$S bash \"\$f\" --check </dev/null 2>&1; echo \"lp-check-rc=\$?\"; else echo lp-check-nofetch; fi\n")
                    append("rm -f \"\$f\"\n")
                }
                val r = controller.caps.runAdmin(s, script, timeoutSec = 150)
                val text = plainText(r.out)
                val outcome = MachineCheck.parse(text)
                when {
                    // A lost connection or timeout is reported before any output is read, since
                    // the output may be partial.
                    r.exit == 255 || r.timedOut ->
                        CheckView(MachinePhase.FAILED, message = "Couldn't reach ${s.name} over SSH.")
                    // A parsed answer wins over any marker text that also appears.
                    outcome != null -> CheckView(MachinePhase.DONE, outcome)
                    "lp-check-nocurl" in text -> CheckView(
                        MachinePhase.UNSUPPORTED,
                        message = "This machine has no way to download yet, so it is checked while " +
                            "ZalvoTix installs. A problem stops the install before anything is changed.",
                    )
                    "lp-check-nofetch" in text -> CheckView(
                        MachinePhase.FAILED,
                        message = "${s.name} couldn't download the installer from get.installer.example. " +
                            "Its internet connection or DNS may be down.",
                    )
                    // an installer without --check rejects the option
                    "unknown option" in text -> CheckView(
                        MachinePhase.UNSUPPORTED,
                        message = "The check runs as part of the install. A problem stops it before " +
                            "anything is changed, and says what to fix.",
                    )
                    "password is required" in text || "a terminal is required" in text ->
                        CheckView(
                            MachinePhase.FAILED,
                            message = "This login can't use sudo without a password, so the check can't run. " +
                                "The root login or a sudo grant is needed.",
                        )
                    else -> {
                        // The fallback is the last non-blank line that is not one of the script's
                        // own markers, cut to 160 characters.
                        val last = text.lineSequence().map { it.trim() }
                            .lastOrNull { it.isNotBlank() && !it.startsWith("lp-check") }
                        CheckView(MachinePhase.FAILED, message = last?.take(160) ?: "The check gave no answer.")
                    }
                }
            }
        } catch (e: Exception) {
            CheckView(MachinePhase.FAILED, message = "The check didn't finish.")
        }
    }

    // ── the control-panel sign-in: show it, or mint a new one ──
    val logins: SnapshotStateMap<String, PanelLoginView> = mutableStateMapOf()

    /**
     * One list for every server; only one reset is shown at a time.
     */
    val loginSteps: SnapshotStateList<LinkStep> = mutableStateListOf()

    /** One vault entry per server, so showing the same panel twice overwrites, not piles. */
    private fun vaultId(s: Server) = "lpwebui:${s.id}"

    /** The sign-in reply's JSON object, or null when the reply is not one. */
    private fun parseLogin(out: String): JsonObject? =
        LpCli.json(out)?.takeIf { LpCli.schemaOf(it).startsWith("zalvotix.webui_login") }

    /** The replies that are not an answer at all, and need no reading of the body. */
    private fun problem(s: Server, r: RunResult): String? = when {
        "lp-no-cli" in r.out -> "ZalvoTix isn't on ${s.name}."
        // Same meaning as in [check]: ssh could not connect.
        r.exit == 255 -> "Couldn't reach ${s.name} over SSH."
        // Exit 124 is read the same as a local timeout.
        r.timedOut || r.exit == 124 -> "${s.name} took too long. Try again."
        else -> null
    }

    /**
     * False when the vault refuses or throws; the caller still has the details to show.
     */
    private fun keep(s: Server, user: String, pass: String): Boolean = runCatching {
        // Stored as "user\npass"; the reader splits on the first newline, so a password may hold
        // newlines but a username must not.
        controller.secrets.save(SecretKind.COMPANY_KEY, vaultId(s), "$user\n$pass")
    }.getOrDefault(false)

    /**
     * Show the password the control panel is signed in with, if ZalvoTix has it.
     * Without any: say plainly that it cannot be shown, and that an *old* server is not
     * the same thing as nothing saved.
     */
    suspend fun showLogin(s: Server) {
        // No remote call is made until the vault can hold what comes back.
        if (!controller.secretsAvailable) {
            logins[s.id] = PanelLoginView(
                LoginPhase.NEEDS_VAULT, message = LibreVaultNeeded.line(controller.secrets.status),
            )
            return
        }
        logins[s.id] = PanelLoginView(LoginPhase.WORKING)
        val r = controller.health.lp(s, *arrayOf("webui", "login", "show", "--json"), timeoutSec = 90)
        problem(s, r)?.let { logins[s.id] = PanelLoginView(LoginPhase.FAILED, message = it); return }

        // A reply that is not the sign-in JSON is read as a ZalvoTix too old to have this
        // command.
        val body = parseLogin(r.out)
            ?: run {
                logins[s.id] = PanelLoginView(
                    LoginPhase.FAILED,
                    message = "This ZalvoTix is too old to show it from here. Update it, then try again.",
                ); return
            }
        if ((body["ok"] as? JsonPrimitive)?.booleanOrNull == true) {
            val user = body.str("username"); val pass = body.str("password")
            // Shown even when keeping fails; kept tells the screen which happened.
            logins[s.id] = PanelLoginView(LoginPhase.SHOWN, user, pass, kept = keep(s, user, pass))
            return
        }

        // ZalvoTix didn't give it, but an earlier look may have kept it in the vault.
        val cached = runCatching { controller.secrets.get(SecretKind.COMPANY_KEY, vaultId(s)) }.getOrNull()
            ?.split('\n', limit = 2)
        // An entry without a newline gives one part and is ignored.
        if (cached?.size == 2) {
            logins[s.id] = PanelLoginView(LoginPhase.SHOWN, cached[0], cached[1], kept = true,
                from = "LibreVault")
            return
        }

        // Any unknown reason, or none, gets the nothing-saved line.
        val why = when (body.str("reason")) {
            "chosen" -> {
                val who = body.str("username").ifBlank { "this account" }
                "The password for $who is one you chose. ZalvoTix keeps it only in " +
                    "scrambled form, so it can't show it."
            }
            "changed" -> "The password was changed after the saved one was written, so the saved one no longer works."
            "not_applied" -> "The saved sign-in was edited but never applied, so it isn't the one the control panel accepts."
            else -> "The control panel has no sign-in saved."
        }
        logins[s.id] = PanelLoginView(LoginPhase.CANT_SHOW, body.str("username"), message = why)
    }

    /** Make new control-panel sign-in details, then keep them in LibreVault. */
    suspend fun resetLogin(s: Server) {
        if (!controller.secretsAvailable) {
            logins[s.id] = PanelLoginView(
                LoginPhase.NEEDS_VAULT, message = LibreVaultNeeded.line(controller.secrets.status),
            )
            return
        }
        // The steps are rebuilt on each reset; index 0 is make and index 1 is keep, in the order
        // of this list.
        loginSteps.clear()
        listOf("make" to "Make new sign-in details", "keep" to "Keep them in LibreVault")
            .forEach { (id, label) -> loginSteps.add(LinkStep(id, label)) }
        val make = loginSteps[0]; val keepStep = loginSteps[1]

        make.state = LinkStep.State.WORKING
        logins[s.id] = PanelLoginView(LoginPhase.WORKING)
        val r = controller.health.lp(s, *arrayOf("webui", "login", "reset", "--json"), timeoutSec = 240)
        val bad = problem(s, r)
        val body = if (bad == null) parseLogin(r.out) else null
        // Any of the three failures skips the keep step: there is nothing new to keep.
        if (bad != null || body == null || (body["ok"] as? JsonPrimitive)?.booleanOrNull != true) {
            make.state = LinkStep.State.FAILED
            keepStep.state = LinkStep.State.SKIPPED
            // A transport problem is named before any reading of the body.
            val message = bad ?: if (body == null) {
                s.name + " didn't make new sign-in details (it may need a newer ZalvoTix). Nothing was changed."
            } else {
                "${s.name} made new details, but the control panel didn't take them yet. Try Show first."
            }
            make.note = message
            logins[s.id] = PanelLoginView(LoginPhase.FAILED, message = message)
            return
        }
        make.state = LinkStep.State.DONE
        make.note = "Everyone signed in is signed out"

        val user = body.str("username"); val pass = body.str("password")
        keepStep.state = LinkStep.State.WORKING
        // The reset has already happened on the server, so a vault failure cannot undo it; the
        // details are still shown once.
        val kept = keep(s, user, pass)
        keepStep.state = if (kept) LinkStep.State.DONE else LinkStep.State.FAILED
        if (!kept) keepStep.note = "LibreVault didn't take it: write it down now"

        // Logged whether or not the vault kept them.
        controller.users.log(s, "Made new control panel sign-in details")
        logins[s.id] = PanelLoginView(
            LoginPhase.MADE, user, pass, kept = kept,
            message = if (kept) "Kept in LibreVault."
                      else "LibreVault didn't keep them. Write them down now: they aren't shown again.",
        )
    }

    /**
     * The step list is shared by all servers, so leaving clears it as a whole.
     */
    fun leaveLogin(s: Server) { logins.remove(s.id); loginSteps.clear() }

    // ── repair the control panel's http reach ──
    val repairs: SnapshotStateMap<String, RepairView> = mutableStateMapOf()

    val repairSteps: SnapshotStateList<LinkStep> = mutableStateListOf()

    private val URL = Regex("http://[A-Za-z0-9.:\\[\\]-]+(/[^\\s)]*)?")

    /** Put the control panel back on plain http and read back the addresses it answers on. */
    suspend fun repair(s: Server) {
        repairs[s.id] = RepairView(RepairPhase.RUNNING)
        repairSteps.clear()
        listOf(
            "fix" to "Put the control panel back on plain http",
            "look" to "Check that it answers",
        ).forEach { (id, label) -> repairSteps.add(LinkStep(id, label)) }
        val fix = repairSteps[0]; val look = repairSteps[1]

        fix.state = LinkStep.State.WORKING
        val r = controller.health.lp(s, *arrayOf("webui", "repair"), timeoutSec = 180)
        problem(s, r)?.let {
            fix.state = LinkStep.State.FAILED; fix.note = it; look.state = LinkStep.State.SKIPPED
            repairs[s.id] = RepairView(RepairPhase.FAILED, message = it); return
        }
        // With a non-zero exit, the last non-blank output line is used as the reason, cut to 160
        // characters.
        if (r.exit != 0) {
            val msg = plainText(r.out).lineSequence().map { it.trim() }
                .lastOrNull { it.isNotBlank() }?.take(160) ?: "${s.name} couldn't repair it."
            fix.state = LinkStep.State.FAILED; fix.note = msg; look.state = LinkStep.State.SKIPPED
            repairs[s.id] = RepairView(RepairPhase.FAILED, message = msg); return
        }
        fix.state = LinkStep.State.DONE

        // Trailing '.' or ',' from sentence text is stripped; distinct keeps the first-seen order,
        // so the first address found leads.
        val addresses = URL.findAll(plainText(r.out)).map { it.value.trimEnd('.', ',') }.toList().distinct()
        look.state = LinkStep.State.WORKING
        controller.check(s)
        look.state = LinkStep.State.DONE
        // An empty note when no address was printed.
        look.note = addresses.firstOrNull() ?: ""
        controller.users.log(s, "Put the control panel back on plain http")
        repairs[s.id] = RepairView(RepairPhase.DONE, addresses = addresses)
    }

    fun leaveRepair(s: Server) { repairs.remove(s.id); repairSteps.clear() }

    /**
     * Run the installer again on [s] to bring its system parts up to date.
     * Null when it went through, else what went wrong.
     */
    suspend fun updateRootParts(s: Server): String? {
        val script = buildString {
            append("PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n")
            append("if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n")
            // l holds the installer's log, so only its tail is sent back.
            append("f=\$(mktemp) || exit 1; l=\$(mktemp) || exit 1\n")
            // 97 stands for a failed download and is set without running the installer.
            append("if curl -fsSL --max-time 60 $INSTALLER -o \"\$f\"; then \$S bash \"\$f\" </dev/null >\"\$l\" 2>&1; rc=\$?; else rc=97; fi\n")
            // The rc marker is printed after the tail, so it is the script's last line.
            append("tail -n 12 \"\$l\"; rm -f \"\$f\" \"\$l\"; echo \"lp-update-rc=\$rc\"\n")
        }
        // 1500 seconds is 25 minutes, for a full installer run.
        val r = controller.caps.runAdmin(s, script, timeoutSec = 1500)
        val out = plainText(r.out)
        // the script prints the installer's exit code last; 97 means the download failed
        val sent = markedRc(out, "lp-update-rc")
        return when {
            // A dropped connection is reported before any rc, since a restart mid-update can cut
            // the marker off.
            r.exit == 255 -> "Lost the connection to ${s.name}. It may be restarting."
            r.timedOut ->
                "It took too long. Look at ${s.name}."
            sent == 97 -> "${s.name} couldn't download the update from get.installer.example."
            sent != 0 -> when {
                "password is required" in out || "a terminal is required" in out ||
                    "must run as root" in out ->
                    "${s.name} needs the root login (or a sudo grant) to update its system parts. " +
                        "Add it in Safer logins, then try again."
                else -> out.lineSequence().map { it.trim() }
                    .lastOrNull { it.isNotBlank() && !it.startsWith("lp-update") }
                    ?.take(160) ?: "The update didn't finish on ${s.name}."
            }
            else -> null
        }
    }

    private fun JsonObject.str(key: String): String =
        (get(key) as? JsonPrimitive)?.contentOrNull.orEmpty()
}
