package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerIdentity
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.oneapp.AccessInvite
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.server.AuthorizedKeys
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.ssh.SshKeys
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

/**
 * Redeeming access invites onto a server and revoking this device's access from it again.
 */
class AccessHub(internal val c: Controller) {

    private val p: Platform get() = c.p

    /** The outcome of trying to make use of an access invite code. */
    class Redeemed(val error: String? = null, val serverId: String? = null)

    /**
     * Redeems an access invite code and reports the outcome to the pairing screen. Any failure is
     * turned into a message; nothing is changed on the server in that case.
     */
    suspend fun redeem(text: String) {
        val pair = c.pair
        withContext(p.uiDispatcher) { pair.redeemReset() }
        val r = try {
            doRedeem(text)
        } catch (e: Throwable) {
            Redeemed("That didn't work (${e.javaClass.simpleName}). Nothing was changed on the server.")
        }
        withContext(p.uiDispatcher) { redeemResult(r, pair) }
    }

    internal suspend fun doRedeem(text: String): Redeemed {
        // When parsing does not give Ok, the second parse is expected to give Bad, whose reason
        // becomes the message.
        val invite = (AccessInvite.parse(text, p.now()) as? AccessInvite.Parsed.Ok)?.invite
            ?: return Redeemed((AccessInvite.parse(text, p.now()) as AccessInvite.Parsed.Bad).why)
        // A separate copy, zeroed in the finally block along with the invite; the invite key is
        // later rebuilt from it.
        val seed = invite.seedCopy()
        try {
            withContext(p.uiDispatcher) { c.claimInvite(invite) }
            if (!c.secretsAvailable) {
                return Redeemed(LibreVaultNeeded.line(c.secrets.status))
            }

            // The first advertised address whose host keys match one of the invite's fingerprints wins.
            var addr: String? = null
            var fps: List<String> = emptyList()
            var mismatch = false
            for (a in invite.addresses) {
                val hostkeys = withContext(p.io) { c.ssh.scanHostKeys(a, invite.port) }
                val lines = EnrollHub.hostKeyLines(hostkeys)
                if (lines.isEmpty()) continue
                // Only host key lines whose SHA256 fingerprint is listed in the invite are kept,
                // and only those are recorded on the server.
                val hit = lines.filter { l -> fingerprintOf(a, l)?.let { it in invite.fingerprints } == true }
                if (hit.isNotEmpty()) { addr = a; fps = hit; break }
                // Set only when an address returned keys and none matched; addresses that returned
                // nothing do not count as a mismatch.
                mismatch = true
            }
            if (addr == null) {
                return Redeemed(
                    if (mismatch) {
                        "That isn't the server the invite is for: its identity doesn't match. Nothing was sent."
                    } else {
                        "Couldn't reach ${invite.name}. Check it is on and this device can reach it, then try again."
                    }
                )
            }

            // The server may already be here, enrolled some other way; checked before any key is generated.
            ServerIdentity.find(c.servers.toList(), fps, null, addr, invite.port)?.let {
                return Redeemed("${it.name} is already here.")
            }

            val srv = Server(
                id = newId(),
                name = invite.name,
                host = addr,
                sshUser = invite.user,
                sshPort = invite.port,
                libreAccess = true,
                hostKeys = fps,
            )

            // The matching keys are trusted before the invite key is first used, so the redeem
            // connection checks against them.
            withContext(p.io) { c.enroll.trustKnownHostKeys(srv) }

            val key = SshKeys.generate(p.crypto, "libreadmin-key ${Encrypt.hostnameFor(invite.name)}")
            val inviteKey = SshKeys.fromSeed(p.crypto, seed, "")
            val os = DeviceNames.forThisDevice(p.device.kind, p.device.model)
            val r = withContext(p.io) { c.runRedeem(srv, inviteKey, key, os) }

            // Only the first trimmed output line starting with "{" is parsed. A non-zero exit, no
            // such line (parsing "" throws and gives null) or a non-object all count as failure.
            val json = if (r.exit == 0) {
                runCatching {
                    appJson.parseToJsonElement(
                        r.out.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("{") } ?: ""
                    ) as? JsonObject
                }.getOrNull()
            } else null
            // Anything other than a boolean true under "ok" is a failure, including a missing or
            // string value.
            if (json == null || (json["ok"] as? JsonPrimitive)?.booleanOrNull != true) {
                return Redeemed(redeemFailed(r, invite.name))
            }

            // Checked before installing, so a key whose fingerprint can't be read is never put to
            // use.
            val keyFp = KeyFacts.parsePub(key.publicLine, p.crypto)?.fp
                ?: return Redeemed("The server answered, but this device's key looked wrong. Nothing else was changed.")

            val srvKeyed = srv.copy(keyFp = keyFp)

            val installed = withContext(p.io) { c.installDeviceKey(srvKeyed, key) }
            if (!installed) {
                return Redeemed(
                    "${invite.name} took the key but wouldn't sign in with it. Make a new invite and try again."
                )
            }
            // If the key can't be kept, it goes to the fallback store and no server is saved.
            if (!c.keys.keep(srvKeyed, ServerKey(key.privatePem, key.publicLine, keyFp), quiet = true)) {
                withContext(p.io) { c.saveKeyFallback(srvKeyed, key, keyFp) }
                return Redeemed(
                    if (LibreVaultNeeded.refusedForSure(c)) LibreVaultNeeded.line(c.secrets.status)
                    else LibreVaultNeeded.waitLine(c)
                )
            }
            // On failure the enrolment is rolled back and the kept key forgotten, so no server is
            // saved.
            enrolDeviceKey(srvKeyed, key.privatePem)?.let {
                withContext(p.io) { c.rollbackEnrol(srvKeyed, key, keyFp) }
                c.keys.forget(srvKeyed)
                return Redeemed(it)
            }
            // Saved only after every earlier step has succeeded.
            withContext(p.uiDispatcher) { c.persistServer(srvKeyed) }
            return Redeemed(serverId = srvKeyed.id)
        } finally {
            // Runs on every return path, error or not, so neither the seed copy nor the invite's
            // own secret outlives this call.
            seed.fill(0)
            invite.wipe()
        }
    }

    /**
     * Adds this device's own key to the server using the key just installed, then confirms that the
     * device key can sign in. Returns a message on failure, or null when done (or when there is no
     * device key).
     */
    private suspend fun enrolDeviceKey(srv: Server, pem: String): String? {
        if (!c.ssh.hasDeviceKey) return null
        val pub = withContext(p.io) { enrolDeviceKeyPub() }
            ?: return "This device could not make its own key. Nothing else was changed."
        val script = c.keys.addScript(pub)
            ?: return "This device's key looks wrong, so it was not sent."
        val enrol = withContext(p.io) { enrolDeviceKeyRun(srv, pem, script) }
        if (!enrol.out.contains("LIBREADMIN_OK")) return "${srv.name} did not take this device's key."
        val deviceWho = c.enroll.deviceWhoPublic()
            ?: return "This device could not use its own key."
        val works = withContext(p.io) { c.enroll.proves(srv, deviceWho) }
        if (!works) return "${srv.name} took this device's key but wouldn't sign in with it."
        c.enroll.recordKey(srv, pub)
        return null
    }

    /** The first SHA256 fingerprint of a host key line seen at [addr]. */
    private fun fingerprintOf(addr: String, line: String): String? =
        c.ssh.fingerprints("$addr $line")
            .lineSequence()
            .flatMap { it.split(' ').asSequence() }
            .firstOrNull { it.startsWith("SHA256:") }

    /** What the server said when an invite was offered, reduced to a sentence the admin can use. */
    internal fun redeemFailed(r: RunResult, name: String): String {
        val err = r.err.lowercase()
        return when {
            // Checked first, so a host key failure is reported as a wrong server even if its error
            // text matches a later case.
            Ssh.classify(r.exit, r.err, r.timedOut) == SshOutcome.HOSTKEY -> {
                "That isn't the server the invite is for: its identity doesn't match. Nothing was sent."
            }
            "ran out" in err ->
                "That invite has run out. Make a new one on the server: libreaccess invite"
            "refused" in err || Ssh.classify(r.exit, r.err, r.timedOut) == SshOutcome.AUTH ->
                "That invite was already used, or has run out. Make a new one on the server: libreaccess invite"
            "not found" in err || "command not found" in err ->
                "$name doesn't have libreaccess installed."
            // Tried only after the text matches, so an error mentioning "refused" or "not found"
            // is reported as such.
            EnrollHub.unreachable(r.exit, r.err) || r.timedOut ->
                "Couldn't reach $name. Check it is on and this device can reach it, then try again."
            else -> {
                // For example, stderr "a\n\nb\n" gives " (b)"; blank stderr gives no suffix.
                val tail = r.err.lineSequence().lastOrNull { it.isNotBlank() }?.let { " ($it)" } ?: ""
                "$name did not take the invite$tail. Nothing else was changed."
            }
        }
    }

    /** The fingerprint of this device's key for [s], or empty when none is known. */
    fun keyFp(s: Server): String = s.keyFp ?: c.keys.fingerprint(s) ?: ""

    /**
     * Single quotes hold because revoke only passes fingerprints matching the SHA256 pattern,
     * which contains no quote.
     */
    internal fun revokeCommand(fp: String): String = "libreaccess revoke '$fp'"

    /**
     * Removes this device's key from the server. When a device key was enrolled there, the
     * `authorized_keys` body is edited first; then the server's revoke command is run.
     */
    suspend fun revoke(s: Server): AccessRevoke {
        val key = c.keys.item(s) ?: return AccessRevoke.NO_KEY
        val fp = keyFp(s)
        // 43 characters is unpadded base64 of a 32-byte SHA-256 digest. An empty or malformed
        // value is treated as having no key.
        if (!fp.matches(Regex("SHA256:[A-Za-z0-9+/]{43}"))) return AccessRevoke.NO_KEY

        // The authorized_keys body is only read when a device key was enrolled there; null skips
        // the edit.
        val keptBody = if (c.enroll.enrolledOn(s)) {
            withContext(p.io) { revokeBody() }?.let { AuthorizedKeys.body(it) }
        } else null

        if (keptBody != null) {
            val edit = withContext(p.io) { revokeRemoveLines(s, key, keptBody) }
            // A failed edit stops before the revoke command is run.
            if (!edit.out.contains("LIBREADMIN_OK")) {
                val o = Ssh.classify(edit.exit, edit.err, edit.timedOut)
                return when {
                    o == SshOutcome.AUTH -> AccessRevoke.GONE
                    EnrollHub.unreachable(edit.exit, edit.err) || edit.timedOut -> AccessRevoke.UNREACHABLE
                    // A host key mismatch is reported like an unreachable server.
                    o == SshOutcome.HOSTKEY -> AccessRevoke.UNREACHABLE
                    else -> AccessRevoke.FAILED
                }
            }
        }
        val r = withContext(p.io) { revokeRun(s, key, fp) }
        // Exit 0 and exit 2 both leave this key without access, so the open connection is dropped.
        if (r.exit == 0 || r.exit == 2) c.ssh.closeConnection(s, readOnly = false)
        return when {
            r.exit == 0 -> AccessRevoke.DONE
            // A timed-out exit 2 is not taken as GONE and falls through to the later checks.
            r.exit == 2 && !r.timedOut -> AccessRevoke.GONE
            r.exit == 3 -> AccessRevoke.KEPT

            // The server rejected this key: access is already gone.
            Ssh.classify(r.exit, r.err, r.timedOut) == SshOutcome.AUTH -> AccessRevoke.GONE

            // Checked before the host key case, so a timeout is always UNREACHABLE.
            EnrollHub.unreachable(r.exit, r.err) || r.timedOut -> AccessRevoke.UNREACHABLE
            Ssh.classify(r.exit, r.err, r.timedOut) == SshOutcome.HOSTKEY -> AccessRevoke.UNREACHABLE
            else -> AccessRevoke.FAILED
        }
    }
}
