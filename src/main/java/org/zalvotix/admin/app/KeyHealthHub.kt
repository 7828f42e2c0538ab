package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.ui.NeedsYou

/**
 * Key health: the per-server rows of keys that want renewing, and the disk password
 * renewal flow (read the disks, renew them, remove extra passwords).
 */
class KeyHealthHub(private val c: Controller) {

    var run: DiskRenewRun? by mutableStateOf(null)

    /** The server the rebuild surface is open over. */
    var runFor: String? by mutableStateOf(null)

    /** Server id -> the running or finished rebuild. Survives leaving the screen. */
    val runs = mutableStateMapOf<String, DiskRenewRun>()

    /** Server id -> the read disks and the banner. */
    val views = mutableStateMapOf<String, DiskKeyView>()

    /** Server id -> how many extra passwords the last read found. */
    val extrasFound = mutableStateMapOf<String, Int>()

    /** Server id -> a disk password the user typed; it wins over the saved one. */
    private val typed = HashMap<String, String>()

    /** The disk operations for a server; replaceable. */
    var opsFor: (Server) -> DiskRenewOps = { s -> RealDiskOps(c, s) }

    /** This box's disk password, if LibreVault holds one, read without surfacing errors. */
    private fun diskSecret(s: Server): String? = c.quietly {
        // Any error gives null, which every caller treats as no saved password.
        c.secrets.get(SecretKind.DISK_PASSWORD, s.id)
    }

    /** The other server this one's disk password also unlocks, if LibreVault can see it. */
    fun sameAs(s: Server): Server? {
        val mine = diskSecret(s) ?: return null
        return c.servers.firstOrNull { it.id != s.id && diskSecret(it) == mine }
    }

    /** The plain rows for one server - status only. */
    fun rows(s: Server): List<KeyRow> {
        val out = mutableListOf<KeyRow>()
        // A shared server's keys are not this app's to renew.
        if (s.paired?.isMember == true) return out

        val me = c.enroll.me()
        if (me != null && c.hasSsh(s)) {
            val due = c.sshRefresh.due(me)
            out += KeyRow(
                KeyRow.Kind.SIGNIN,
                "Sign-in key",
                c.sshRefresh.status(me),
                due,
            )
        }

        // The lock-screen and root keys are reported only when they are known to be missing.
        if (c.hasSsh(s) && c.settings.keyFacts[s.id] != null) {
            for (a in NeedsYou.access(c, s)) {
                // Access entries other than these two add no row.
                val title = when (a.key) {
                    "root" -> "Admin (root) key"
                    "unlockkey" -> "Lock-screen key"
                    else -> continue
                }
                // A key whose state is unknown, or that is present, adds no row.
                if (!a.known || a.ok) continue
                out += KeyRow(
                    KeyRow.Kind.MISSING,
                    title,
                    a.note?.replaceFirstChar { it.uppercase() } ?: "Missing · add it on the SSH keys page",
                    false,
                    false,
                )
            }
        }

        diskSecret(s)?.let { pw ->
            val shared = sameAs(s)
            val tail = listOfNotNull("${pw.length} characters", shared?.let { "same as ${it.name}" })
            // The origin is unknown here, so only sharing and length decide: an unshared
            // 16-character password wants renewing, an unshared 32-character one does not.
            out += KeyRow(
                KeyRow.Kind.DISK,
                "Disk encryption password",
                tail.joinToString(" · "),
                wantsRenew(origin = null, shared != null, pw.length),
            )
        }
        return out
    }

    /**
     * Whether the disk password should be renewed: it is shared with another server, it was
     * typed, or it is shorter than 20 characters.
     */
    fun wantsRenew(origin: String?, shared: Boolean, length: Int): Boolean =
        shared || origin == "typed" || length < 20

    /** How many of this server's keys want renewing. */
    fun toRenew(s: Server): Int = rows(s).count { it.renewWanted }

    /**
     * How many renewals wait across the owned servers: the sign-in key counts once, each
     * disk row on its own.
     */
    fun toRenewAll(): Int {
        val owned = c.servers.filter { it.paired?.isMember != true }
        // The sign-in key comes from the single enrollment, so it counts once however many servers
        // have it due; e.g. three servers with it due plus two short disk passwords give 1 + 2 =
        // 3.
        val signin = if (owned.any { s -> rows(s).any { it.kind == KeyRow.Kind.SIGNIN && it.renewWanted } }) 1 else 0
        return signin + owned.sumOf { s -> rows(s).count { it.kind == KeyRow.Kind.DISK && it.renewWanted } }
    }

    /** A one-line summary of how many keys want renewing. */
    fun line(): String {
        return toRenewAll().let {
            when (it) {
                0 -> "Every key is in good shape"
                1 -> "1 key to renew"
                else -> "$it keys to renew"
            }
        }
    }

    /** The disk read for a server, if it has been read. */
    fun view(s: Server): DiskKeyView? = views[s.id]

    /** The password the next read or rebuild uses: typed wins over saved. */
    private fun working(s: Server): String? = typed[s.id] ?: diskSecret(s)

    /** Opens the rebuild surface for a server and reads its disks. */
    fun open(s: Server) {
        c.go(Screen.RenewDisk(s.id))
        // A rebuild already running is kept as it is.
        if (runs[s.id]?.running == true) return
        // A finished run is cleared so the surface starts from a fresh read.
        runs.remove(s.id)
        check(s)
    }

    /** Leaves the surface; a running rebuild and its read are kept. */
    fun leave(s: Server) {
        // Dropping the typed password even during a run is fine, since the run already holds its
        // password.
        typed.remove(s.id)
        val r = runs[s.id]
        if (r?.running != true) {
            runs.remove(s.id)
            views.remove(s.id)
        }
    }

    /**
     * Reads the disks and decides whether renewing can work. [pw] re-reads with a password the
     * user typed; [saveToVault] keeps a password the read confirmed, so it is never stored
     * before it is known to open anything.
     */
    fun check(s: Server, pw: String? = null, saveToVault: Boolean = false) {
        // Stored before the read so that working() picks it over the saved password.
        if (pw != null) typed[s.id] = pw
        // Each read gets a fresh view object, and the coroutine writes only into that one, so an
        // earlier read that finishes late cannot overwrite the view now shown.
        val v = DiskKeyView().also { views[s.id] = it }
        c.scope.launch {
            val ops = opsFor(s)
            val password = working(s)
            val ins = DiskKeys.inspect(ops, password)
            if (ins == null) {
                v.phase = DiskKeyView.Phase.UNREACHABLE
                v.message = "The disks couldn't be read. Check that the server is on, then try again."
                return@launch
            }
            v.inspection = ins
            extrasFound[s.id] = ins.disks.sumOf { it.extras.size }
            when {
                // No encrypted disks, nothing for a disk password to do.
                ins.disks.isEmpty() -> v.phase = DiskKeyView.Phase.NONE
                // There are encrypted disks but no password to try.
                password == null -> {
                    v.phase = DiskKeyView.Phase.ASK
                    v.message = "LibreVault doesn't have the disk password. Type it once to go on."
                }
                ins.disks.none { it.pwOpens } -> {
                    // Forget a typed password that opens nothing.
                    typed.remove(s.id)
                    v.phase = DiskKeyView.Phase.ASK
                    v.message = if (pw != null) {
                        "That password doesn't open any disk on ${s.name}. Nothing was changed."
                    } else {
                        "The saved password doesn't open any disk on ${s.name}. Type the current one to go on."
                    }
                }
                else -> {
                    v.phase = DiskKeyView.Phase.READY
                    // Keep a typed password only once a disk has confirmed it.
                    if (saveToVault && pw != null) {
                        // Saved with origin "typed", which wantsRenew treats as wanting renewal.
                        ops.saveVault(pw, "typed", false)
                    }
                }
            }
        }
    }

    /**
     * Renews the password on every disk the last read marked for renewal, with a freshly
     * generated one. The typed password is dropped once the run ends.
     */
    fun renew(s: Server) {
        // The password is captured before the launch, so dropping the typed one later does not
        // affect a run in progress.
        val old = working(s) ?: return
        val ins = view(s)?.inspection ?: return
        // Only the disks the read marked for renewal.
        val renew = ins.disks.filter { it.renew }.map { it.disk }
        if (renew.isEmpty()) return
        // Only one run per server at a time.
        if (runs[s.id]?.running == true) return

        val r = DiskRenewRun(s.name, opsFor(s), renew)
        runs[s.id] = r
        c.scope.launch {
            r.go(old, newPassword())
            // Dropped after the run ends, whether or not it succeeded.
            typed.remove(s.id)
        }
    }

    /**
     * Removes the extra passwords from one disk, stopping at the first failure, then
     * re-reads the disks.
     */
    fun removeExtras(s: Server, dev: String) {
        val old = working(s) ?: return
        val v = view(s) ?: return
        val ins = v.inspection ?: return
        val state = ins.disks.firstOrNull { it.disk.dev == dev } ?: return
        // Set before the launch so the disk shows as busy at once.
        v.busy = true
        v.note = ""
        c.scope.launch {
            val ops = opsFor(s)
            var removed = 0
            var err: String? = null
            // The slot numbers come from the last read; a failure stops the loop, and later slots
            // are left as they are.
            for (n in state.extras.map { it.n }) {
                val failed = DiskKeys.removeExtra(ops, state.disk, n, old)
                if (failed == null) removed++ else { err = failed; break }
            }
            // Re-read what is there now rather than subtracting by hand.
            DiskKeys.inspect(ops, old)?.let {
                v.inspection = it
                extrasFound[s.id] = it.disks.sumOf { it.extras.size }
            }
            v.busy = false
            // Any error replaces the count; with no error and nothing removed this reads "0 extra
            // passwords were removed."
            v.note = err ?: if (removed == 1) "The extra password was removed." else "$removed extra passwords were removed."
            v.noteBad = err != null
        }
    }

    /** Thirty-two random characters from an alphabet without look-alike letters. */
    fun newPassword(): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
        // The alphabet has 57 letters and 256 % 57 = 28, so only bytes 0..227 are kept (about
        // 89%); 64 bytes usually give 32 kept ones well before the end.
        val bytes = c.p.crypto.randomBytes(64)
        val sb = StringBuilder()
        for (b in bytes) {
            val i = b.toInt() and 0xff
            // Skipping the bytes that do not divide evenly keeps the letters from favouring
            // the front of the alphabet.
            if (i < 256 - (256 % alphabet.length)) {
                sb.append(alphabet[i % alphabet.length])
                if (sb.length == 32) break
            }
        }
        // The result is always exactly 32 characters long.
        return sb.toString().let { if (it.length == 32) it else it + "x".repeat(32 - it.length) }
    }
}
