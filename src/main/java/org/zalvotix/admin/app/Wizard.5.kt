package org.zalvotix.admin.app

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.provider.Helper
import org.zalvotix.admin.provider.RescueLogin
import org.zalvotix.admin.server.Encrypt

class Wizard(val c: Controller) {
    companion object

    var diskPw: CharArray? = null
    private var rescueSupplied: RescueLogin? = null
    private var rescuePw: CompletableDeferred<CharArray>? = null
    private var rescueAt: SshTo.Address? = null

    /** Holds the terminal session of a driven run, so the output handler can type into it. */
    class TerminalSessionRef {
        var session: TerminalSession? = null
    }

    suspend fun encryptFlow(
        sv: Server,
        ip: String,
        k: KeyChoice,
        opts: EncryptOpts?,
    ) {
        // Checked before anything on the server or disk is touched.
        if (c.ssh.ready() != SignIn.OK) {
            failEnc("Open Bitwarden and turn on its SSH agent.")
            return
        }
        val hostname = Encrypt.hostnameFor(serverName)
        // A password that is to be kept needs a working secret store before anything is changed.
        if (saveDiskPassword && !c.secretsAvailable) {
            failEnc("LibreVault is not ready, so the disk password could not be kept. Install or unlock it and start again, or choose not to keep the password. Nothing was changed.")
            return
        }
        // Steps 0 to 4 are reported in order as the run moves on.
        enc(0)
        val (script, scriptErr) = fetchScript()
        if (script == null) {
            failEnc(scriptErr.orEmpty())
            return
        }
        // Without a key file of its own, the key is written out per server where the device wants one.
        val keyFile = k.file ?: if (p.device.perServerKeys) {
            // With hostname "web1" this writes ~/.ssh/libreadmin-web1.pub, holding the key line
            // followed by " libreadmin".
            val path = "${p.local.home()}/.ssh/libreadmin-$hostname.pub"
            p.local.writeText(path, k.line + " libreadmin\n")
            path
        } else {
            null
        }

        var at = SshTo.Address(ip, 22, "root", knownRescue)
        val who = SshWho.Key(k.line, keyFile)
        val hp = host
        var helper: Helper? = null
        var erased = false

        try {
            enc(1)
            // A fresh rescue system brings a new host key, so the stored one is dropped unless the
            // rescue system is being reused.
            if (opts?.rescueReady != true) p.local.delete(knownRescue)
            if (!hp.encryptsFromHelper) {
                if (opts?.rescueReady == true) {
                    // The server is already in its rescue system; reuse the address found for it.
                    rescueSupplied = null
                    at = rescueAt ?: at
                } else {
                    val (addr, err) = rescueOn(sv, ip, k)
                    if (err != null) {
                        failEnc(err)
                        return
                    }
                    at = addr ?: at
                }
            } else {
                val started: Helper = try {
                    withContext(p.io) { startHelper(hp, k) }
                } catch (e: Exception) {
                    // Keeps the text after the first ": ", so "Error: quota" gives " (quota)"; a
                    // message without ": " adds nothing.
                    val detail = e.message?.substringAfter(": ", "")
                        ?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
                    failEnc("${hp.name} would not start the helper server$detail. Nothing was erased.")
                    return
                }
                helper = started
                c.expectOffline(sv.id)
                at = SshTo.Address(started.ip, 22, "root", knownRescue)
                if (!waitPort(started.ip, 22, true)) {
                    failEnc("The helper server did not come up in time. It is deleted again; start again.")
                    return
                }
                setEncMessage("")
            }

            // The probe prints LIBREADMIN_OK once the rescue system lets our key in.
            enc(2)
            val probe = withContext(p.io) { probe(at, who) }
            // Without the probe marker, going on needs a password route: a provider that emails
            // one, or a login the provider showed.
            if (!probe.out.contains("LIBREADMIN_OK") && !hp.emailsRescuePassword && rescueSupplied == null) {
                failEnc("The rescue system did not accept your SSH key. Start again, and check the key you picked is the one in your agent.")
                return
            }
            if (!probe.out.contains("LIBREADMIN_OK")) {
                // The key is put in place with the rescue password: one the provider showed, or one the user types.
                val given = rescueSupplied?.password
                val pw = if (given != null) {
                    // The shown login is used once; a later run must supply a new one or ask.
                    rescueSupplied = null
                    given
                } else {
                    val known = p.local.readText(knownRescue).orEmpty()
                    val fp = if (known.isNotBlank()) withContext(p.io) { fingerprint(known) } else null
                    if (fp != null) {
                        setEncMessage("The rescue system's fingerprint is $fp. Type its emailed password only if you expect this server.")
                    }
                    setWantsRescuePassword(true)
                    setEncPhase(Phase.NEEDS_INPUT)
                    // rescuePw must be set before this point; the run suspends here until the
                    // user's entry completes it.
                    val entered = rescuePw!!.await()
                    setEncPhase(Phase.RUNNING)
                    entered
                }
                val ok = putKeyWithPassword(sv, at, k, pw)
                // null means the terminal never started; false means the password was refused.
                if (ok == null) {
                    failEnc("The built-in terminal could not start.")
                    return
                }
                if (!ok) {
                    failEnc(
                        if (given != null) {
                            "The rescue login ${hp.name} showed was not accepted. Start again."
                        } else {
                            "The rescue password was not accepted. Look in the email ${hp.name} sent for the newest one, then start again."
                        },
                    )
                    return
                }
            }

            // A provider may report a rescue system that is not fit for the job.
            hp.rescueProbe?.let { cmd ->
                val look = withContext(p.io) { lookRescue(at, who, cmd) }
                val problem = hp.rescueProblem(look.out)
                if (problem != null) {
                    // A failing recovery is ignored so the provider's problem is still the message
                    // shown.
                    runCatching { withContext(p.io) { recoverRescue(hp) } }
                    failEnc(problem)
                    return
                }
            }

            // Without a helper, disks that already look encrypted are not erased unless asked to.
            if (helper == null && opts?.eraseAnyway != true) {
                val look = withContext(p.io) { lookDisks(at, who) }
                // Only the first output line counts; empty or non-numeric output is taken as zero,
                // and the erase goes on.
                val count = look.out.trim().lineSequence().firstOrNull()?.trim()?.toIntOrNull() ?: 0
                if (count > 0) {
                    failEnc("The disks already look encrypted, so nothing was erased. If an earlier set-up was interrupted, open the server's page and unlock it.")
                    return
                }
            }

            // Only a zero exit counts as copied.
            val copy = withContext(p.io) { copyScript(at, who, script, k) }
            if (copy.exit != 0) {
                failEnc("Couldn't copy the script to the rescue system.")
                return
            }
            withContext(p.io) { finishCopy(at, who) }

            enc(3)
            // The password may have been wiped meanwhile; nothing is typed without it.
            val pw = diskPw ?: run {
                failEnc("The disk password is gone. Start again.")
                return
            }
            val seen = StringBuilder()
            var consumed = 0
            var typed = 0
            val remote = Encrypt.scriptArgs(
                hostname,
                helperGiven = helper != null || opts?.rescueConfirmed == true,
                disk1 = opts?.disk,
                disk2 = opts?.secondDisk,
                net = opts?.net,
                mirror = opts?.mirror ?: false,
            ).joinToString(" ")
            var tooMany = false
            val driven =
                runDriven(
                    sv,
                    "Encrypting $serverName",
                    SshCall(at, who, remote, tty = true),
                ) { chunk, ref ->
                    seen.append(chunk)
                    // Only output not looked at yet can hold a new prompt.
                    if (Encrypt.promptFor(seen.substring(consumed)) == Prompt.PASSWORD) {
                        // Everything seen so far is marked as used, so a prompt already answered
                        // is never answered again, even when it arrives split across chunks.
                        consumed = seen.length
                        // Up to four prompts get the password; a fifth closes the session instead,
                        // and tooMany turns the exit into a repeat-prompt failure.
                        if (++typed > 4) {
                            tooMany = true
                            ref.session?.close()
                        } else {
                            ref.session?.writeLine(String(pw))
                        }
                    }
                }
                    ?: run {
                        failEnc("The built-in terminal could not start.")
                        return
                    }
            if (tooMany) {
                failEnc("The script kept asking for the password, so it was stopped. The disk may be half set up; start again.")
                return
            }
            if (driven != 0) {
                failEnc(Encrypt.exitWords(driven))
                return
            }

            if (saveDiskPassword) {
                // Kept only if the store reads back exactly what was saved.
                val kept = runCatching {
                    // The counter is bumped after any save that returns, whatever it returned; an
                    // exception counts as not kept.
                    c.secrets.save(SecretKind.DISK_PASSWORD, sv.id, String(pw)).also { c.secretsRev++ } &&
                        c.secrets.get(SecretKind.DISK_PASSWORD, sv.id) == String(pw)
                }.getOrDefault(false)
                if (!kept) {
                    setDiskPasswordNotSaved(true)
                    c.say("The disk password could NOT be kept by LibreVault. Write it down now: without it the disk cannot be opened.", true)
                }
            }

            // The summary file on the server comes first; the captured terminal output is the fallback.
            val fromFile = withContext(p.io) { readDiskFile(at, who) }
            // Either parse returning null falls through to the next source, and the run stops only
            // when both fail.
            val summary0 = Encrypt.parseSummary(fromFile.out) ?: Encrypt.parseSummary(seen.toString()) ?: run {
                failEnc("The script finished, but its summary could not be read. The server is encrypted; look at the terminal.")
                return
            }
            // With a helper, the server's own address replaces the one in the summary.
            val sum = if (helper != null) summary0.copy(ip) else summary0
            setSummary(sum)

            enc(4)
            writeShortcuts(sv, sum, k, keyFile)
            if (opts?.stopAfterScript == true) {
                setSummary(sum)
                setEncPhase(Phase.DONE)
                setEncMessage("The disk is encrypted.")
                return
            }
            // A false result means the step has already reported its own failure.
            if (!backToDiskAndUnlock(sv, sum, pw, helper, true) { erased = true }) return
        } finally {
            // Runs on every return and on exceptions, so the disk and rescue passwords are wiped
            // however the run ends.
            wipeSecrets()
            // A helper that is still around is deleted, even when the run was cancelled.
            val hl = helper
            // erased is set by backToDiskAndUnlock once it has dealt with the helper, so it is not
            // deleted a second time here.
            if (hl != null && !erased) {
                // NonCancellable lets the deletion run when the run was cancelled; a cancelled
                // coroutine would otherwise throw here before the helper was deleted.
                withContext(NonCancellable) { eraseHelper(hp, hl) }
            }
        }
    }

}
