package org.zalvotix.admin.install

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.Passwords
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.status.SshMode

/**
 * Makes sure the root login works, and makes (and keeps) the root password.
 */
object RootLogin {
    /** How many times setting the password is tried before it is left alone (set it again by hand). */
    const val ROOT_SET_TRIES = 3

    /** The base wait before setting the password is tried again; doubles with each try. */
    const val ROOT_SET_WAIT_MS = 60_000L

    /** The mark kept when this was last done: whether it worked, how many times, and when. */
    class RootMark(val set: Boolean, val tries: Int, val at: Long)

    const val PW_FOR = "the hosting company's web console"

    /** One root password change at a time. */
    private val lock = Mutex()

    fun applies(x: StepCtx): Boolean = admin(x) && reachable(x) && x.c.p.device.canRunSsh

    /** The password this device holds for the server, if it was kept. */
    private fun keptPw(x: StepCtx, s: Server): String? =
        x.c.secrets.get(SecretKind.ROOT_PASSWORD, s.id)

    /** Whether you administer the server as root: root is you, or root has taken this key. */
    fun adminOk(x: StepCtx): Boolean? {
        val s = x.server ?: return false
        // A server with no recorded answer counts as not administered as root.
        if (s.sshUser != "root") return x.c.caps.rootOk[s.id] == true
        // Without secrets it can't be told whether the root key exists.
        if (!x.c.secretsAvailable) return null
        return x.c.enroll.serverKey(s) != null
    }

    /** Whether the root password is kept; null while that can't be told yet. */
    fun passwordKept(x: StepCtx): Boolean? {
        val s = x.server ?: return false
        if (!x.c.secretsAvailable) return null
        // Without LibreVault, a locally held password is the answer.
        if (x.c.p.serverSecrets !is LibreVaultSecrets) return keptPw(x, s) != null
        x.c.refreshVaultFact(SecretKind.ROOT_PASSWORD, s.id)
        // Null until LibreVault has reported on this server.
        return x.c.vaultFacts.get(SecretKind.ROOT_PASSWORD, s.id)?.held
    }

    /**
     * Makes the root login work, or says why it cannot.
     */
    suspend fun ensureAdmin(x: StepCtx, progress: (String) -> Unit = {}): String? {
        val s = x.server ?: return "There is no server yet."
        if (s.sshUser != "root") {
            progress("Trying root's login")
            return if (x.c.caps.probeRoot(s, true)) null else
                "${s.name} didn't accept this device's key for root. On the server run: zalvotix security ssh devices"
        }
        if (!x.c.secretsAvailable) return LibreVaultNeeded.line(x.c.secrets.status)
        progress("Making the key and proving it")
        // In the background no key is made; only a tap makes one.
        return x.c.enroll.ensureServerKey(s, byTap = !x.background)
    }

    /**
     * Makes the root password, hands it to LibreVault (to keep), and sets it on the server.
     * Returns null when that is done, else why not.
     */
    suspend fun makePassword(
        x: StepCtx,
        replace: Boolean,
        progress: (String) -> Unit = {},
    ): String? {
        val name = x.server?.name ?: "?"
        val said: (String) -> Unit = {
            x.c.p.log("root password $name: $it")
            progress(it)
        }
        val log = x.c.p.log
        val background = x.background
        // Here s is the LibreVault status name, not the server.
        val s = x.c.secrets.status.name.lowercase()
        log("root password $name: starting (replace=$replace, background=$background, LibreVault=$s)")
        val r = makePasswordInner(x, replace, said)
        x.c.p.log("root password $name: ${r ?: "made and kept"}")
        return r
    }

    private suspend fun makePasswordInner(
        x: StepCtx,
        replace: Boolean,
        progress: (String) -> Unit,
    ): String? = lock.withLock {
        val s = x.server ?: return "There is no server yet."
        if (!x.c.secretsAvailable) return LibreVaultNeeded.line(x.c.secrets.status)
        val old = keptPw(x, s)
        val mark = rootMark(x, s)
        // A kept password with no mark is left as it is.
        if (old != null && !replace && mark == null) return null
        // Kept and already set on the server.
        if (old != null && !replace && mark != null && mark.set) return null
        // Made before but not known to be set: the one LibreVault holds is set again, waiting longer after each try.
        if (mark != null && !mark.set && !replace) {
            if (old == null) return "A root password was made for ${s.name} and handed to LibreVault, but LibreVault does not give it back yet. Nothing was changed; it is looked at again later."
            if (mark.tries >= ROOT_SET_TRIES) return "${s.name} has not taken the root password LibreVault holds after ${mark.tries} tries. Nothing was changed; use Change the root password when ${s.name} is reachable."
            // The wait doubles per recorded try: after 1 try it is 120,000 ms, after 2 it is
            // 240,000 ms; at 3 tries it stops above.
            if (x.c.p.now() - mark.at < (ROOT_SET_WAIT_MS shl mark.tries)) return "Setting the root password on ${s.name} is waiting before it is tried again."
            progress("Setting the password LibreVault holds, again")
            // The kept password is sent again; nothing new is made.
            return setRoot(x, s, old, mark.tries, progress, old)
        }
        // LibreVault may hold one it has not said; nothing is made over it.
        if (old == null && !replace && !x.c.secrets.isAbsent(SecretKind.ROOT_PASSWORD, s.id)) return "LibreVault has not said whether it holds a root password for ${s.name}. Nothing was changed; it is looked at again later."
        // Replacing a password already kept is never done in the background.
        if (x.background && old != null) return "A root password is only changed when you ask for it."
        // chpasswd runs over the root login, so it must already work.
        if (adminOk(x) != true) return if (x.server?.sshUser == "root") "This computer's key for root isn't in LibreVault yet, so the root password can't be set. Allow ${Brand.name} in LibreVault and try again." else "This device doesn't log in as root yet."
        progress("Making the new password")
        val pw = Passwords.generate(x.c.p.crypto, 24)
        // The mark goes down before the save, so if this stops after LibreVault keeps the
        // password, the retry branch sets that kept one instead of making another.
        setRootMark(x, s, RootMark(set = false, tries = 0, at = x.c.p.now()))
        progress("Handing it to LibreVault")
        if (!x.c.secrets.save(SecretKind.ROOT_PASSWORD, s.id, pw)) {
            // Nothing was kept, so no mark may say one was made.
            setRootMark(x, s, null)
            return LibreVaultNeeded.line(x.c.secrets.status)
        }
        x.c.secretsRev++
        return setRoot(x, s, pw, tries = 0, progress, restore = old)
    }

    private fun markKey(s: Server) = "lp.rootpw.${s.id}"

    /** What was last done here: whether the server took it, how many times, and when. */
    internal fun rootMark(x: StepCtx, s: Server): RootMark? {
        // A failed read counts as no mark.
        val m = runCatching { x.c.p.secrets.get(markKey(s)) }.getOrNull() ?: return null
        val w = m.split(':')
        if (w.size != 3) return null
        // A mark without exactly three fields is ignored; an unreadable count or time becomes 0,
        // and a time of 0 means the wait has already passed.
        return RootMark(w[0] == "set", w[1].toIntOrNull() ?: 0, w[2].toLongOrNull() ?: 0)
    }

    private fun setRootMark(x: StepCtx, s: Server, m: RootMark?) {
        // Failing to write the mark is ignored; the next run sees the older mark.
        runCatching {
            if (m == null) x.c.p.secrets.delete(markKey(s))
            else x.c.p.secrets.put(markKey(s), "${if (m.set) "set" else "made"}:${m.tries}:${m.at}")
        }
    }

    private suspend fun setRoot(
        x: StepCtx,
        s: Server,
        pw: String,
        tries: Int,
        progress: (String) -> Unit,
        restore: String?,
    ): String? {
        progress("Setting it on ${s.name}")
        val to = x.c.caps.rootTarget(s)
        // chpasswd reads "user:password" lines on stdin, so the password never appears on the
        // command line.
        val send = "root:$pw\n"
        // The marker is printed only when chpasswd succeeded, so exit 0 without it is not taken as
        // success.
        fun ok(r: RunResult) = r.exit == 0 && "lp-rootpw-ok" in r.out
        // Exit 255 is what ssh itself returns when the connection fails, so only a non-zero exit
        // with some output and no timeout counts as the server refusing.
        fun refused(r: RunResult) = !r.timedOut && r.exit != 255 && r.exit != 0 && (r.err.isNotBlank() || r.out.isNotBlank())
        var r = setRootSet(x, to, send)
        if (ok(r)) { setRootMark(x, s, RootMark(true, tries, x.c.p.now())); return null }
        // It was not read as a refusal, so it is asked once more before being called undecided.
        if (!refused(r)) { progress("No clear answer; asking again"); r = setRootSet(x, to, send); if (ok(r)) { setRootMark(x, s, RootMark(true, tries, x.c.p.now())); return null } }
        setRootMark(x, s, RootMark(false, tries + 1, x.c.p.now()))
        return if (refused(r)) "${s.name} didn't take the root password yet. The one LibreVault holds is kept and set again later; nothing new is made." else "${s.name} gave no clear answer, so it isn't known whether it has the root password LibreVault holds. It is set again later; nothing new is made."
    }

    /** Makes the root login if it is missing, then the password if it is not yet kept. */
    suspend fun work(x: StepCtx, progress: (String) -> Unit = {}): ActResult {
        if (!applies(x) || x.c.sshMode[x.serverId] != SshMode.OK) return ActResult.Ok()
        val s = x.server ?: return ActResult.Ok()
        // In the background nothing is done until the server's facts are confirmed.
        if (x.background && !x.c.factsConfirmed(s)) return ActResult.Ok()
        var did = ""
        // Null (not yet known) does not count as missing.
        if (adminOk(x) == false) {
            ensureAdmin(x, progress)?.let { return stop(x, it) }
            did = "Root login works"
        }
        // The password only when the root login works (or was just made): it is set over that login.
        if (!x.c.secretsAvailable || adminOk(x) != true) return ActResult.Ok(did)
        // Null (not yet told) does not make a password.
        if (passwordKept(x) == false) {
            makePassword(x, replace = false, progress)?.let { return stop(x, it) }
            did = "Root password made and kept in LibreVault"
        }
        return ActResult.Ok(did)
    }

    /** One run of chpasswd as root on the server, on the io dispatcher. */
    private suspend fun setRootSet(x: StepCtx, to: Server, send: String): RunResult =
        withContext(x.c.p.io) {
            x.c.ssh.run(SshCall(SshTo.OfServer(to), x.c.bank.who(to), "chpasswd && echo lp-rootpw-ok",
                send, 30_000))
        }

    private fun stop(x: StepCtx, why: String): ActResult =
        if (LibreVaultNeeded.isWaiting(x.c, why)) ActResult.NeedsKeeper(why)
        else ActResult.Failed(why)
}
