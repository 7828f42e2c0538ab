/*
 * Unlocks a server's encrypted disk over SSH by running cryptroot-unlock at its unlock address,
 * then waits for the server to boot. unlockFlow picks the server and an identity, checks the agent
 * and the unlock address, then loops: connect, classify the reply, and either finish, fail through
 * the panel, or retry with the next key. Changes to a server are written back by replacing its
 * entry in the shared servers list with a copy and saving. The panel is the only channel back to
 * the user, and the flow returns as soon as it reports closed.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.unlock.UnlockOutcome
import org.zalvotix.admin.unlock.UnlockOutput
import org.zalvotix.admin.unlock.UnlockPanel
import org.zalvotix.admin.unlock.UnlockPhase

class Controller(
    private val platform: Platform,
    private val servers: SnapshotStateList<Server>,
    private val ssh: SshAccess,
    private val keys: ManagedKeys,
) {


    /** Wait in milliseconds handed to waitForServer after an unlock; six times as long once a password was sent. */
    private var unlockNextDiskMs: Long = 0L

    companion object {
        /**
         * Whether [body] is a JSON object carrying one of the keys a ZalvoTix status file has.
         * Anything that does not parse counts as no.
         */
        fun looksLikeZalvoTix(body: String): Boolean = try {
            // jsonObject throws for valid JSON that is not an object, so "[1,2]" ends in the catch
            // and gives false.
            val o = Json.parseToJsonElement(body).jsonObject
            // containsKey checks that a key is present, not its value, so {"accent":null} already
            // counts as yes.
            o.containsKey("etag") || o.containsKey("hostedWith") || o.containsKey("accent")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * How waiting for a server after an unlock ended.
     */
    private enum class Wait { ONLINE, STILL_LOCKED, TIMEOUT, CLOSED }

    /**
     * Send the disk password to the server's unlock address, trying the available keys in turn,
     * then wait for the server to come back.
     */
    private suspend fun unlockFlow(s0: Server, panel: UnlockPanel, secret: CharArray) {
        // A null result means the flow stopped before connecting, and the panel's phase and
        // message say why. s stays a var because a later pass replaces it with a copy that carries
        // an alias.
        var s = unlockServerFor(s0, panel)
            ?: return platform.log("unlock ${s0.name}: stopped before connecting (${panel.phase}: ${panel.message})")

        // Which keys were tried so far; identity, when set, is offered instead of the default key.
        var hasAlias = s.unlock?.alias != null
        // While identity is null, the login identity is chosen from keyMayBeNew instead.
        var identity: SshWho? = null
        var devKeyTried = false
        // Starts true so the brand-key fallback after the when is skipped, unless the device-key
        // path below turns it false.
        var brandKeyTried = true

        // A server that keeps this device's own key in its unlock is tried with that key first,
        // if this device still has it.
        s.paired?.let { sh ->
            if (sh.keyInUnlock == true && s.unlockKeyFp == null) {
                // Only a Pem result is kept, and any other lookup result becomes null.
                val has = withContext(platform.io) { ssh.devLookup().takeIf { it is SshWho.Pem } }
                if (has != null) {
                    // Clearing brandKeyTried allows one fallback to the default key if this
                    // device's key is refused.
                    devKeyTried = true ; brandKeyTried = false ; identity = has
                    // The fingerprint is only logged, and "?" stands in when there is no device
                    // public key.
                    val fp = enroll.devicePublic(false)?.let(keys::fingerprintOf) ?: "?"
                    platform.log("unlock ${s.name}: using this device's own key ($fp), which the server keeps in its unlock")
                }
            }
        }

        platform.log("unlock ${s.name}: key ready, agent " +
            "${if (keys.inAgent(s)) "holds it" else "does not hold it"}")
        // A key the agent already holds needs no agent sign-in. Otherwise the agent must report OK
        // before any connection is tried.
        if (!keys.inAgent(s) && ssh.ready() != SignIn.OK) {
            return failUnlock(panel, "Your SSH agent isn't ready. Unlock your SSH key, then press Unlock again.")
        }
        // Checked once here, so the loop never starts without an unlock address.
        if (Commands.unlockLogin(s, platform.launcher.knownHostsUnlockPath()) == null) {
            return failUnlock(panel, "This server has no unlock address.")
        }

        // A key is marked verified once an unlock actually worked with it, so after that no proving
        // command is needed. Until then the new key is offered alone first, when the agent holds it.
        val sock = keys.agent.sock
        // All five conditions must hold: a managed fingerprint, not yet verified, an agent socket,
        // the public key file present, and the agent holding it.
        var keyMayBeNew = s.unlockKeyFp != null && !s.unlockKeyVerified && sock != null &&
            platform.local.exists(keys.pubPath(s)) && keys.inAgent(s)
        val prove = if (keyMayBeNew) {
            // keyMayBeNew being true guarantees sock is non-null here.
            Commands.unlockLoginNewKey(s, hosts, platform.launcher.knownHostsUnlockPath(), sock!!, keys.pubPath(s))
        } else null
        // Without a proving command, the flow falls back to the normal login from the first pass.
        if (prove == null) keyMayBeNew = false

        var sentPassword = false
        // round is passed to waitForServer. It grows only when the server is still locked and no
        // password was sent this time.
        var round = 1

        // connect, classify, possibly again with another key, then a shared wait.

        attempts@ while (true) {
            panel.phase = UnlockPhase.CONNECTING
            val to = SshTo.OfServer(s, SshAt.UNLOCK)
            // An explicit identity wins, then the new managed key offered alone, then the plain
            // login.
            val who = identity ?: if (keyMayBeNew) SshWho.ManagedAlone else SshWho.Login
            val call = SshCall(to, who, "cryptroot-unlock", timeoutMs = 60_000)
            // panel.offerPassword is handed to runUnlock as a callback, alongside the secret
            // itself.
            val r1 = withContext(platform.io) { ssh.runUnlock(call, secret) { panel.offerPassword() } }
            // A panel closed during the call ends the flow quietly, before the reply is
            // classified.
            if (panel.closed) return

            val r = UnlockOutput.classify(r1.exit, r1.out, r1.err, r1.timedOut)
            platform.log("unlock ${s.name}: unlock address answered ${r.outcome} (exit=${r1.exit}, timedOut=${r1.timedOut})")
            when (r.outcome) {
                UnlockOutcome.UNLOCKED, UnlockOutcome.SENT -> {
                    // SENT means the password went out on this pass. UNLOCKED means the disk was
                    // already open, so the password has proven nothing yet.
                    sentPassword = r.outcome == UnlockOutcome.SENT
                    // It worked with the new key: mark it verified, so later unlocks need no
                    // proving command.
                    if (keyMayBeNew) {
                        // The server is found by id. If it has left the list (index -1), nothing
                        // is written. Otherwise the entry is replaced with a copy and then saved.
                        servers.indexOfFirst { it.id == s.id }.takeIf { it >= 0 }?.let {
                            servers[it] = servers[it].copy(unlockKeyVerified = true) ; save()
                        }
                        say("${Brand.name}'s key unlocked ${s.name}. The old unlock key can be removed from its page when you want.")
                        // Cleared so that a later pass of the loop neither marks the key again nor
                        // repeats the notice.
                        keyMayBeNew = false
                    }
                    panel.phase = UnlockPhase.STARTING
                    if (sentPassword) panel.message = "The password was sent. Waiting for ${s.name} to start."

                    // Keep the disk password in the platform's secret store when the user asked for it.
                    fun rememberDiskPassword() {
                        // The disk password is stored only when the user ticked remember and a
                        // secret store exists. runCatching swallows store failures, and secretsRev
                        // rises only on a true result.
                        if (panel.remember && secretsAvailable) runCatching {
                            if (secrets.save(SecretKind.DISK_PASSWORD, s.id, String(secret))) secretsRev++
                        }
                    }
                    // With an already open disk the password is kept at once. A sent one is kept
                    // only after the server comes online.
                    if (!sentPassword) rememberDiskPassword()

                    // With unlockNextDiskMs at 5000, a sent password waits from 30000 and an
                    // already open disk from 5000. At 0L both stay 0.
                    val waitStart = if (sentPassword) unlockNextDiskMs * 6 else unlockNextDiskMs
                    when (waitForServer(s, panel, round, waitStart)) {
                        // Booted and answering: a password that was sent has now proven to open the disk.
                        Wait.ONLINE -> {
                            if (sentPassword) rememberDiskPassword()
                            panel.phase = UnlockPhase.ONLINE ; panel.message = ""
                            checkOne(s) ; return
                        }
                        Wait.CLOSED        -> return
                        // Still locked after a sent password means it didn't open the disk; otherwise ask again.
                        Wait.STILL_LOCKED  -> if (sentPassword) {
                            return failUnlock(panel, "${s.name} is asking for its disk password again, so the one sent didn't open the disk.",
                                UnlockPhase.WRONG)
                        } else { round++ ; continue }
                        Wait.TIMEOUT       -> return failUnlock(panel, "The disk was unlocked, but ${s.name} hasn't come back yet. Give it a few minutes, then press Check again.")
                    }
                }
                UnlockOutcome.WRONG_PASSWORD -> return failUnlock(panel, "That password didn't work. Try again.", UnlockPhase.WRONG)
                UnlockOutcome.TOO_MANY_TRIES -> return failUnlock(panel, "Too many wrong tries. ${s.name} has to be restarted from the provider's console before it asks again.")
                UnlockOutcome.NOT_READY    -> return failUnlock(panel, "${s.name} isn't asking for the password yet. Wait a few seconds and try again.")
                // The fallbacks run in order: first drop the unproven new key, then try this
                // device's key once, then fall through to the code after the when.
                UnlockOutcome.KEY_REFUSED  -> {                  // one of the keys offered was not taken
                    if (keyMayBeNew)   { keyMayBeNew = false
                        panel.message = "The new unlock key wasn't accepted yet, so the old one is used."
                        continue
                    }
                    // Try this device's own key once, if it has one.
                    if (!devKeyTried) {
                        // Marked before the lookup, so a device with no usable key is not looked
                        // up again.
                        devKeyTried = true
                        val dev = withContext(platform.io) { ssh.devLookup() }?.takeIf { it is SshWho.Pem }
                        if (dev != null) {
                            platform.log("unlock ${s.name}: key refused, trying this device's own key")
                            identity = dev ; continue@attempts
                        }
                    }
                }
                // trim drops the trailing space when the detail is blank.
                UnlockOutcome.NO_ANSWER    -> return failUnlock(panel, "Couldn't reach the unlock address. ${r.detail}".trim())
                UnlockOutcome.TIMED_OUT -> return failUnlock(panel, "No answer from the unlock address. Try again in a moment.")
                UnlockOutcome.HOST_KEY_CHANGED  -> return failUnlock(panel,
                    "The unlock address now shows a different identity than before. Do not type your password. It can be a reinstall of the server, or someone in between. Check with your provider, and only then remove the old line from known_hosts_unlock.", UnlockPhase.CHANGED_KEY)
                // An unknown host key is handed to learnKey, and this flow ends there.
                UnlockOutcome.HOST_KEY_UNKNOWN  -> { learnKey(s, panel) ; return }
                UnlockOutcome.OTHER -> return failUnlock(panel, "The server answered with: ${r.detail.ifBlank { "nothing I understand" }}")
            }
            // The key was refused: fall back from this device's key to the brand's key, and last to
            // the key of the server's ssh name.
            if (identity != null && !brandKeyTried) {
                // With identity cleared, the next pass uses the default login identity.
                brandKeyTried = true ; identity = null
                platform.log("unlock ${s.name}: this device's key was refused, trying ${Brand.name}'s key for ${s.name}")
                continue@attempts
            }
            // Reached only after KEY_REFUSED with no other key left to try, since every other
            // branch returns or continues.
            identity = null
            // The alias from the unchanged s0 is tried once. If an alias was already present or
            // none is found, the unlock fails with the refused-key text.
            val alias = (if (hasAlias) null else unlockFileAlias(s0)) ?: return failUnlock(panel, unlockKeyRefusedText(s))
            hasAlias = true
            platform.log("unlock ${s.name}: key refused, trying the key of ssh name $alias")
            // Only the local copy gains the alias. The servers list and s0 stay unchanged.
            s = s.copy(unlock = s.unlock!!.copy(alias = alias))
            continue
        }
    }

}
