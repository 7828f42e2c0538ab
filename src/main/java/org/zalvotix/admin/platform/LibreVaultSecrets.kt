package org.zalvotix.admin.platform

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.vpn.EditionAsk
import org.zalvotix.admin.vpn.VaultChange
import org.zalvotix.admin.vpn.VaultRecord
import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultRequest
import org.zalvotix.admin.vpn.VaultServer
import org.zalvotix.admin.vpn.VaultWebLogin
import org.zalvotix.admin.web.FillLookup

/**
 * The [ServerSecrets] that asks LibreVault instead of holding the credentials.
 */
class LibreVaultSecrets(
    raw: VaultTransport,
    private val now: () -> Long,
) : ServerSecrets {

    /** True on the main thread; reads made there never wait on LibreVault. */
    internal var onUiThread: () -> Boolean = { false }

    /** The edition's name and package for [EditionStamp]; null for the stock brand. */
    internal var asEdition: Pair<String, String>? =
        if (!Brand.isStock) Brand.name to Brand.packageId else null

    /** Called when something the screens show may have changed. */
    @Volatile
    internal var onChanged: () -> Unit = { }

    /** Told what a read or a save learned about a disk or root password of a server. */
    @Volatile
    internal var onFact: (kind: SecretKind, serverId: String, present: Boolean) -> Unit = { _, _, _ -> }
    /**
     * A failing listener never breaks a read or save.
     */
    private fun bump() { runCatching { onChanged() } }

    internal var sleep: (Long) -> Unit = { Thread.sleep(it) }

    /**
     * [EditionStamp] wraps [UiGuard], which wraps [raw], so every ask goes through both. The
     * lambdas read their fields on each call.
     */
    private val transport: VaultTransport = EditionStamp(UiGuard(raw) { onUiThread() && strictUi }, now,
        // The edition may be asked for only outside the allow-wait polling, and only
        // right after a person's tap or while [EditionAsk] is active.
        { polling.get() != true && (byPerson() || EditionAsk.active(now())) },
        { r, deliberate -> sawReply(r, deliberate) },
        { asEdition })

    /** Passed to [UiGuard] together with [onUiThread]. */
    @Volatile
    var strictUi = false

    /** Access as of the last reply. */
    @Volatile
    var allowState: AllowState = AllowState.NONE
        private set

    /** True while the last reply said this app is not allowed. */
    @Volatile
    var notAllowed: Boolean = false
        private set

    /** Goes up each time [allowState] or [notAllowed] changes. */
    var changes: Int by mutableIntStateOf(0)
        private set

    private fun sawReply(r: VaultReply, deliberate: Boolean) {
        val before = allowState to notAllowed
        if (r.notAllowed) {
            notAllowed = true
            allowState = when {
                r.allowState == "declined" -> AllowState.DECLINED
                r.allowState == "waiting" || r.allowToken != null -> AllowState.WAITING
                // A deliberate ask whose reply names no state is waiting on the person.
                r.allowState == null && deliberate -> AllowState.WAITING
                // A not-allowed reply naming no state keeps an earlier DECLINED.
                allowState == AllowState.DECLINED -> AllowState.DECLINED
                // A pending question stays pending for at most WAIT_MS.
                allowState == AllowState.WAITING && waitingSince >= 0L &&
                    now() - waitingSince in 0..WAIT_MS -> AllowState.WAITING
                else -> AllowState.NONE
            }
            // The wait clock starts only on entering WAITING, so repeated waiting replies don't
            // extend it. Example: WAITING since 0, a reply naming no state at 300000 keeps it, and
            // one at 300001 drops to NONE.
            if (allowState == AllowState.WAITING && before.first != AllowState.WAITING)
                waitingSince = now()
        } else if (r.error == "refused") {
            notAllowed = false
            allowState = AllowState.REFUSED
            waitingSince = -1L
        } else {
            notAllowed = false
            allowState = AllowState.NONE
            waitingSince = -1L
        }
        // [changes] moves only on a real change. [startWaiting] runs on every WAITING reply and
        // relies on its own guard.
        if (before != (allowState to notAllowed)) changes++
        if (allowState == AllowState.WAITING) startWaiting()
    }

    /** When the current WAITING began; -1 when none is pending. */
    @Volatile
    private var waitingSince = -1L

    /** At most one watcher polls while access is WAITING. */
    @Volatile
    private var waiter = false
    private fun startWaiting() {
        // Keeps repeated WAITING replies from starting more watchers.
        synchronized(this) { if (waiter) return; waiter = true }
        spawn {
            // Cleared in finally so a later WAITING can start a new watcher even after a failed
            // poll.
            try { waitForAllow() } finally { waiter = false }
        }
    }

    /** Runs the watcher; a daemon thread by default. */
    internal var spawn: (() -> Unit) -> Unit = { w ->
        Thread({ w() }, "vault-allow-wait").apply { isDaemon = true; start() }
    }

    /** Set while [waitForAllow] polls, so those hellos don't ask for the edition. */
    private val polling = ThreadLocal<Boolean>()

    /** Polls hello while access is WAITING, for at most [maxMs]; then falls back to NONE. */
    internal fun waitForAllow(maxMs: Long = WAIT_MS, stepMs: Long = 2000L) {
        val start = now()
        // A clock going backwards also ends the wait. With the defaults this is at most about 150
        // polls, 2000 apart.
        while (allowState == AllowState.WAITING && now() - start in 0 until maxMs) {
            sleep(stepMs)
            // Marked per thread, so only this watcher's hellos skip the edition ask.
            polling.set(true)
            try { fetchHello() } finally { polling.set(false) }
        }
        // Time ran out with no answer: give up on the question and let the screens redraw.
        if (allowState == AllowState.WAITING) {
            allowState = AllowState.NONE
            changes++
        }
    }

    @Volatile
    private var seen: VaultReply? = null
    @Volatile
    private var seenAt = 0L
    @Volatile
    private var seenPresent = false

    /** Whether LibreVault has a vault set up; null while it hasn't been seen. */
    val vaultSetUp: Boolean?
        get() {
            if (!seenPresent) return null
            return seen?.hasVault
        }

    /** Installed, but not answering on the last look. */
    val notRunning: Boolean
        get() = !seenPresent && seenAt > 0 && transport.installed()

    @Volatile
    private var wasReady = false

    /** Set up and unlocked, but its vaults are not ready yet. */
    val opening: Boolean
        get() {
            val r = seen ?: return false
            // Only an explicit ready=false counts as opening. A reply with [ready] null counts as
            // ready, so [opening] and [ready] never hold together.
            return seenPresent && r.ok && r.hasVault && r.unlocked && r.ready == false
        }

    /** [opening], for at most [OPENING_HOLD_MS] since it began. */
    val openingHold: Boolean
        get() {
            val since = openingSince
            // Example: opening first seen at 1000 holds until just before 181000. A clock going
            // back ends it.
            return opening && since >= 0L && now() - since in 0 until OPENING_HOLD_MS
        }
    @Volatile
    private var openingSince = -1L

    val ready: Boolean
        get() {
            val r = seen ?: return false
            return seenPresent && r.ok && r.hasVault && r.unlocked && r.ready != false
        }

    /** Called when [ready] flips. */
    @Volatile
    internal var onReadyChanged: (Boolean) -> Unit = { }
    @Synchronized
    private fun setReady(r: Boolean, clearAsked: Boolean = true) {
        // Reacts only to flips. Each flip forgets the misses learned in the old state, so those
        // keys are asked again.
        if (r == wasReady) return
        wasReady = r
        forgetNegatives(clearAsked)
        runCatching { onReadyChanged(r) }
    }

    /** Drops the misses learned so far, and optionally when each key may be asked again. */
    private fun forgetNegatives(clearAsked: Boolean = true) {
        absent.clear(); unsure.clear(); if (clearAsked) askedAt.clear()
        // Keys known to be held stay; only known misses are dropped.
        held.entries.removeIf { !it.value }
    }

    /** Locked for sure: answered as locked, or not answering twice in a row. */
    val lockedFirm: Boolean
        get() {
            if (!everAnswered) return false
            // Not answering counts as locked only when installed and after two failed looks in a
            // row.
            if (!seenPresent) return transport.installed() && failedLooks >= 2
            val r = seen
            // A vault that isn't set up is not locked.
            if (r != null && r.ok && !r.hasVault) return false
            if (r != null && r.ok && r.unlocked) return false
            // A present service that gave no reply also needs two failed looks.
            return r != null || failedLooks >= 2
        }

    /** True once a hello has been made. */
    @Volatile
    var everAnswered = false
        private set
    private var failedLooks = 0

    /** The reason given to LibreVault for root and key reads. */
    @Volatile
    var task = "A task in the " + Brand.name + " app"
    @Volatile
    private var personAt = -1L

    /** Marks a person's tap; for [PERSON_MS] after it, asks may open LibreVault. */
    fun person() { personAt = now() }

    fun clearPerson() { personAt = -1L }
    private val quiet = ThreadLocal<Int>()

    /** Runs [block] without opening LibreVault for the asks it makes. */
    fun <T> quietly(block: () -> T): T {
        // A per-thread count, so nested [quietly] calls stay quiet until the outermost one ends.
        quiet.set((quiet.get() ?: 0) + 1)
        try { return block() } finally { quiet.set((quiet.get() ?: 1) - 1) }
    }

    private fun byPerson(): Boolean {
        val t = now()
        // Inclusive: a tap at 0 still counts at 8000. A clock gone back does not count.
        return personAt >= 0 && t - personAt in 0..PERSON_MS
    }

    /** Set when LibreVault asked for approval or unlock; cleared by a successful read. */
    @Volatile
    var approvalWaiting = false
        private set

    private fun asked(why: String) {
        approvalWaiting = true
        // Approval is noted even when quiet; only opening LibreVault is held back.
        if ((quiet.get() ?: 0) > 0) return
        val t = now()
        // Only a person's tap opens LibreVault, and at most once per NEG_MS.
        if (byPerson()) {
            // Example: opened at 0, a tap asking at 20000 is skipped, and one at 30001 opens
            // again.
            if (openedAt >= 0 && t - openedAt in 0..NEG_MS) return
            openedAt = t
            transport.openUnlock(why)
        }
    }
    @Volatile
    private var openedAt = -1L

    /** Forgets the cached hello and the retry times, so the next reads ask again. */
    fun refresh() {
        // Set to -1, not 0, so the next [hello] refreshes in the background and returns the old
        // reply instead of fetching on the caller's thread. 0 means no look was ever made.
        if (seenAt > 0L) seenAt = -1L
        askedAt.clear(); openedAt = -1L; approvalWaiting = false
    }

    /**
     * The last hello, cached for [CACHE_MS]. The first one is fetched directly off the
     * UI thread; later ones are refreshed in the background.
     */
    private fun hello(): VaultReply? {
        val t = now()
        // Fresh for 3000 after a look. A [seenAt] of 0 or -1 is never fresh.
        if (seenAt > 0 && t - seenAt in 0..CACHE_MS) return seen
        // Only the very first look blocks, and never on the main thread. There it returns null
        // until the background look lands.
        if (seenAt == 0L && !onUiThread()) return fetchHello()
        // At most one background refresh at a time; callers get the last reply meanwhile.
        if (!refreshing) {
            refreshing = true
            transport.background { try { fetchHello() } finally { refreshing = false } }
        }
        return seen
    }
    @Volatile private var refreshing = false
    private fun fetchHello(): VaultReply? {
        val t = now()
        // An absent service is not asked, and [seen] becomes null.
        val present = transport.present()
        val r = if (present) transport.ask("hello", VaultRequest()) else null
        // Compared after the update, so screens redraw only when something they show changed.
        val before = listOf(seenPresent, seen?.unlocked, seen?.hasVault, seen?.ready)
        seenPresent = present
        seen = r
        seenAt = t
        everAnswered = true
        // Revisions count only from an ok, unlocked reply.
        r?.rev?.let { rev -> (if (r.ok && r.unlocked) rev else null)?.let(::sawRev) }
        // Counts looks in a row without an ok, set-up, unlocked vault. [lockedFirm] needs two.
        failedLooks = if (r != null && r.ok && r.hasVault && r.unlocked) 0 else failedLooks + 1
        // Keeps the start of the current opening; any other state resets it.
        if (opening) { if (openingSince < 0) openingSince = t } else openingSince = -1L
        setReady(ready)
        if (before != listOf(present, r?.unlocked, r?.hasVault, r?.ready)) bump()
        return r
    }

    /** A new vault revision drops everything learned about the old one. */
    private fun sawRev(rev: String) {
        val before = lastRev
        if (before == rev) return
        lastRev = rev
        // The first revision seen is a baseline: nothing is cleared and no redraw is asked for.
        if (before != null) {
            kept.clear(); askedAt.clear(); held.clear(); absent.clear(); unsure.clear()
        }
        runCatching { onVaultChanged(before == null) }
        if (before != null) bump()
    }
    @Volatile
    private var lastRev: String? = null

    /** Called on each new vault revision; true for the first one seen. */
    @Volatile
    internal var onVaultChanged: (Boolean) -> Unit = { }

    /** What LibreVault reports as changed for [serverId]; null on the UI thread or when it can't say. */
    fun changes(serverId: String): List<VaultChange>? {
        // Never asked on the main thread.
        if (serverId.isBlank() || onUiThread()) return null
        if (!transport.present()) return null
        return transport.ask("changes", VaultRequest(serverId = serverId))
            ?.takeIf { it.ok }?.changes
    }

    /** Secrets read or saved this session, by "<kind>:<id>". */
    private val kept = ConcurrentHashMap<String, String>()
    /** When each key may be asked again. */
    private val askedAt = ConcurrentHashMap<String, Long>()

    @Volatile
    var note: String? = null

    /** One line describing the last look, for diagnostics. */
    val why: String
        get() {
            val r = seen
            val present = seenPresent
            val installed = runCatching { transport.installed() }.getOrDefault(false)
            return "present=" + present + " installed=" + installed + " answered=" + (r != null) +
                " ok=" + r?.ok + " vault=" + r?.hasVault + " unlocked=" + r?.unlocked +
                " vaultsReady=" + r?.ready + " error=" + r?.error?.take(60) +
                " notAllowed=" + notAllowed + " allow=" + allowState
        }

    override val status: SecretsStatus
        get() {
            val r = hello()
            if (!seenPresent) return if (transport.installed()) SecretsStatus.LOCKED else SecretsStatus.NOT_INSTALLED
            return if (r?.ok == true && r.hasVault && r.unlocked) SecretsStatus.AVAILABLE else SecretsStatus.LOCKED
        }

    /** Asks LibreVault, noting approval and unlock requests in the reply. */
    private fun call(method: String, request: VaultRequest): VaultReply? {
        // A missing service also means not ready.
        if (!transport.present()) { seenPresent = false; setReady(false); return null }
        val r = transport.ask(method, request)
        if (r?.needsApproval == true) asked(why(method))
        else if (r?.needsUnlock == true) {
            // Remember it as locked until the next hello says otherwise.
            seen = VaultReply(ok = true, hasVault = r.error == "locked", unlocked = false)
            // Retry times are kept, so keys just refused are not asked again at once. Secrets held
            // in memory are dropped.
            seenAt = now(); seenPresent = true; kept.clear(); setReady(false, clearAsked = false)
            asked(why(method))
        } else if (seenAt > 0L) {
            // Any other reply drops the cached hello, so the next [status] looks again. After an
            // approval request the cache is kept.
            seenAt = -1L
        }
        return r
    }

    private fun why(method: String) = when (method) {
        "disk" -> "to unlock a server's disk"
        "root" -> task
        "save" -> "to keep a new password"
        else -> "to continue"
    }

    /** A "none" answer is believed only while the vaults are not still opening. */
    private fun believeNone() = !opening

    /** Keys whose last read could not tell yet. */
    private val unsure = ConcurrentHashMap.newKeySet<String>()
    fun isUnsure(kind: SecretKind, id: String): Boolean = unsure.contains(kind.name + ":" + id)

    /**
     * One read, kept once it succeeds and not asked again before its [askedAt] time.
     */
    private fun readOne(kind: SecretKind, id: String, method: String, request: VaultRequest): String? {
        val k = kind.name + ":" + id
        val st = status
        if (st != SecretsStatus.AVAILABLE) {
            // Secrets held in memory are dropped whenever the vault is not available.
            kept.clear(); askedAt.clear()
            if (st == SecretsStatus.LOCKED) { this.note = LibreVaultNeeded_UNLOCK; asked(task) }
            return null
        }
        // A kept secret is returned before the retry time is checked.
        kept[k]?.let { return it }
        val t = now(); if (askedAt[k]?.let { t < it } == true) return null
        if (!transport.present()) return null
        val r = transport.ask(method, request)
        // A person waiting gets a shorter pause before the next ask.
        val neg = if (byPerson()) NEG_MS else BACKGROUND_NEG_MS
        // Example with a null reply at t=1000: not asked again before 9000. Not ready waits 4000.
        // An ok reply with no secret waits 30000, since a secret clears the wait below. Approval,
        // unlock or a refusal waits 30000 right after a tap, or 300000 otherwise.
        askedAt[k] = t + if (r == null) SILENT_NEG_MS
                         else if (r.notReady) NOT_READY_MS
                         else if (!r.needsApproval && !r.needsUnlock && r.ok) NEG_MS
                         else neg
        if (r == null) { this.note = "LibreVault didn't answer."; return null }
        if (r.notReady) { unsure.add(k); this.note = "Waiting for LibreVault to open your vaults."; return null }
        if (r.needsApproval) { asked(task); this.note = "Allow " + Brand.name + " in LibreVault to continue."; return null }
        if (r.needsUnlock) { seen = VaultReply(ok = true, hasVault = r.error == "locked", unlocked = false); seenAt = t; kept.clear(); setReady(false, clearAsked = false); this.note = LibreVaultNeeded_UNLOCK; asked(task); return null }
        // While the vaults are still opening, "none" is not believed: the key is marked unsure and
        // asked again after NOT_READY_MS instead of the wait set above.
        if (r.saysNone) { if (believeNone()) { absent.add(k); unsure.remove(k); this.note = null } else { unsure.add(k); askedAt[k] = t + NOT_READY_MS; this.note = NOT_READY_NOTE }; return null }
        if (!r.ok) { this.note = "LibreVault did not give that out. Open LibreVault to allow it."; return null }
        // An ok reply with an empty or missing secret counts as a miss, and as absent only when
        // believed.
        val s = r.secret?.takeIf { it.isNotEmpty() } ?: run { if (believeNone()) absent.add(k); return null }
        kept[k] = s; absent.remove(k); unsure.remove(k); askedAt.remove(k); this.note = null
        approvalWaiting = false
        return s
    }

    /**
     * Example: "a:b" gives "a". An id with no colon is used whole.
     */
    private fun serverOf(id: String) = id.substringBefore(':')

    fun forgetServer(serverId: String): Boolean { val r = call("forget", VaultRequest(serverId = serverId)); return r?.ok == true }

    /** Saves a company key locally and on every connector server (or every server when none is). */
    override fun saveForAllDevices(id: String, value: String): Boolean {
        if (id.isBlank() || value.isEmpty()) return false
        // The local save comes first. It and the per-server saves each count toward success.
        val first = save(SecretKind.COMPANY_KEY, id, value)
        val all = servers()
        var filed = false
        // Servers on a connector, or all of them when none is.
        val reachable = all.filter { it.onConnector }.ifEmpty { all }
        for (s in reachable) {
            val r = call("save", VaultRequest(serverId = s.id,
                records = listOf(VaultRecord("company", value, id)), account = id))
                ?: continue
            // A reply of null is skipped above; a queued save counts as filed.
            if (r.ok && (r.saved || r.waiting != null)) filed = true
        }
        if (filed) { absent.remove(SecretKind.COMPANY_KEY.name + ":" + id)
            kept[SecretKind.COMPANY_KEY.name + ":" + id] = value }
        return first || filed
    }

    /** Keys LibreVault answered "none" for. */
    private val absent = ConcurrentHashMap.newKeySet<String>()
    /** Whether each key was there on its last read. */
    private val held = ConcurrentHashMap<String, Boolean>()

    /** Keys with a background read in flight; one at a time per key. */
    private val probing = ConcurrentHashMap.newKeySet<String>()
    private fun uiGet(kind: SecretKind, id: String): String? {
        val k = kind.name + ":" + id
        // Only keys are answered from memory on the main thread. Disk and root passwords always
        // return null here and are read in the background.
        if (kind == SecretKind.SSH_KEY || kind == SecretKind.COMPANY_KEY) kept[k]?.let { return it }
        probe(kind, id)
        return null
    }

    /** Reads a key in the background, quietly, and redraws when whether it is held changed. */
    private fun probe(kind: SecretKind, id: String) {
        val k = kind.name + ":" + id
        val t = now(); if (askedAt[k]?.let { t < it } == true) return
        if (!probing.add(k)) return
        transport.background {
            try {
                val had = held[k]
                val got = quietly { get(kind, id) }
                val has = got != null
                held[k] = has
                if (kind == SecretKind.DISK_PASSWORD || kind == SecretKind.ROOT_PASSWORD)
                    // Password reads go through [call], which sets no retry time, so it is set
                    // here: 30000 when held, 4000 while unsure, 300000 otherwise.
                    askedAt[k] = now() + if (has) NEG_MS else if (k in unsure) NOT_READY_MS else BACKGROUND_NEG_MS
                // The first probe of a key always redraws, since [held] had no entry yet.
                if (had != has) bump()
            } finally { probing.remove(k) }
        }
    }

    override fun has(kind: SecretKind, id: String): Boolean =
        if (onUiThread()) { probe(kind, id); held[kind.name + ":" + id] == true || kept.containsKey(kind.name + ":" + id) }
        else (get(kind, id) != null).also { held[kind.name + ":" + id] = it }

    override fun get(kind: SecretKind, id: String): String? {
        if (onUiThread()) return uiGet(kind, id)
        // Blank ids are never asked, and a disk password never uses an id with ':'.
        if (id.isBlank() || id.contains(':') && kind == SecretKind.DISK_PASSWORD) return null
        if (kind == SecretKind.SSH_KEY) {
            if (id.contains(':')) return null
            return readOne(kind, id, "key", VaultRequest(serverId = id, task = task))
        }
        if (kind == SecretKind.COMPANY_KEY) {
            return readOne(kind, id, "account", VaultRequest(task = task, account = id))
        }
        val method = when (kind) { SecretKind.DISK_PASSWORD -> "disk"; SecretKind.ROOT_PASSWORD -> "root";
            else -> return null }
        // Only root reads carry [task]; disk reads send an empty one.
        val r = call(method, VaultRequest(serverId = id, task = if (kind == SecretKind.ROOT_PASSWORD) task else ""))
            ?: return null
        val k = kind.name + ":" + id
        // [onFact] hears only of believed misses and real secrets. A not-ready or doubted "none"
        // leaves the key unsure.
        if (r.saysNone && believeNone()) { absent.add(k); unsure.remove(k); runCatching { onFact(kind, id, false) } }
        else if (!r.notReady && !r.saysNone && r.ok && !r.secret.isNullOrEmpty()) { absent.remove(k); unsure.remove(k); runCatching { onFact(kind, id, true) } }
        else if (r.notReady || r.saysNone) unsure.add(k)
        if (r.ok) approvalWaiting = false
        return if (r.ok) r.secret?.takeIf { it.isNotEmpty() } else null
    }

    override fun save(kind: SecretKind, id: String, value: String): Boolean {
        if (id.isBlank() || value.isEmpty()) return false
        // Exhaustive, so each new [SecretKind] must be mapped here.
        val k = when (kind) { SecretKind.DISK_PASSWORD -> "disk"; SecretKind.ROOT_PASSWORD -> "root"; SecretKind.SSH_KEY -> "key"; SecretKind.COMPANY_KEY -> "company" }
        val req = if (kind == SecretKind.COMPANY_KEY)
            VaultRequest(account = id, records = listOf(VaultRecord(k, value, id)))
        else VaultRequest(serverId = serverOf(id), records = listOf(VaultRecord(k, value, id)))
        val r = call("save", req) ?: return false
        // A save queued for approval ([waiting]) counts as filed.
        val filed = r.ok && (r.saved || r.waiting != null)
        if (filed && (kind == SecretKind.DISK_PASSWORD || kind == SecretKind.ROOT_PASSWORD)) runCatching { onFact(kind, id, true) }
        if (filed) {
            absent.remove(kind.name + ":" + id); held[kind.name + ":" + id] = true
            // A saved password may be read back at once.
            if (kind == SecretKind.DISK_PASSWORD || kind == SecretKind.ROOT_PASSWORD) askedAt.remove(kind.name + ":" + id)
        }
        // Keys are kept in hand once saved, so they read back without another ask.
        if (filed && (kind == SecretKind.SSH_KEY || kind == SecretKind.COMPANY_KEY)) {
            kept[kind.name + ":" + id] = value; askedAt.remove(kind.name + ":" + id)
        }
        return filed
    }

    override fun firstKeyring(password: String, code: String): FirstKeyring {
        if (password.isEmpty() || code.isBlank()) return FirstKeyring.FAILED
        if (!transport.present()) {
            if (!transport.installed()) return FirstKeyring.NOT_HERE
            if (!transport.startQuietly()) return FirstKeyring.NOT_HERE
            // Starting is asynchronous: wait up to START_WAIT_MS for it to appear.
            val deadline = now() + START_WAIT_MS
            // Polls every 500, so at most about 40 looks within START_WAIT_MS.
            while (!transport.present() && now() < deadline) sleep(500L)
            if (!transport.present()) return FirstKeyring.NOT_HERE
        }
        val r = transport.ask("firstkeyring", VaultRequest(records = listOf(
            VaultRecord("password", password), VaultRecord("code", code))))
            ?: return FirstKeyring.NOT_HERE
        // Whatever the outcome, the cache is dropped and looked at again. A failing hello does not
        // change the result.
        return when {
            r.ok -> FirstKeyring.DONE
            r.error == "has-keyring" -> FirstKeyring.HAS_KEYRING
            r.error == "unknown" -> FirstKeyring.TOO_OLD
            else -> FirstKeyring.FAILED
        }.also { refresh(); runCatching { fetchHello() }; bump() }
    }

    override fun saveWebLogin(itemId: String, name: String, site: String, username: String, password: String): Boolean {
        if (itemId.isBlank() || site.isBlank() || username.isBlank() || password.isEmpty()) return false
        val r = call("save", VaultRequest(records = listOf(VaultRecord("login", password, name.take(80))),
            loginId = itemId, site = site, username = username)) ?: return false
        // A save queued for approval counts here.
        return r.ok && (r.saved || r.waiting != null)
    }

    /** Saves a web login together with its TOTP secret. */
    override fun saveWebLogin(itemId: String, name: String, site: String, username: String, password: String, totp: String): Boolean {
        if (itemId.isBlank() || site.isBlank() || username.isBlank() || password.isEmpty() || totp.isBlank()) return false
        val r = call("save", VaultRequest(records = listOf(
            VaultRecord("login", password, name.take(80)), VaultRecord("totp", totp)),
            loginId = itemId, site = site, username = username)) ?: return false
        // With a TOTP secret, only a finished save counts; a queued one ([waiting]) does not.
        return r.ok && r.saved
    }

    /**
     * True only when an available, fully opened LibreVault answered that it holds nothing
     * for this key.
     */
    override fun isAbsent(kind: SecretKind, id: String): Boolean {
        val k = kind.name + ":" + id
        // A secret in hand is never absent.
        if (kept.containsKey(k)) return false
        if (status != SecretsStatus.AVAILABLE || opening) return false
        // [get] may fill [kept], so it is checked again after the read.
        return if (kind == SecretKind.SSH_KEY || kind == SecretKind.COMPANY_KEY) { get(kind, id); absent.contains(k) && !kept.containsKey(k) }
        else get(kind, id) == null && absent.contains(k)
    }

    /** Forgets everything learned about one key. */
    override fun remove(kind: SecretKind, id: String) {
        absent.remove(kind.name + ":" + id); unsure.remove(kind.name + ":" + id); held.remove(kind.name + ":" + id); kept.remove(kind.name + ":" + id); askedAt.remove(kind.name + ":" + id)
    }
    fun held(ids: List<String>): Set<String> = call("has", VaultRequest(ids = ids))?.takeIf { it.ok }?.held?.toSet().orEmpty()
    fun servers(): List<VaultServer> = call("servers", VaultRequest())?.takeIf { it.ok }?.servers.orEmpty()

    /** The logins LibreVault holds for [site], without their passwords. */
    internal fun webLogins(site: String, privateHosts: Set<String> = emptySet()): FillLookup {
        if (!transport.present()) {
            // Installed but not answering is reported as locked.
            return if (transport.installed()) FillLookup.Locked else FillLookup.Absent
        }
        val r = transport.ask("weblogin",
            VaultRequest(site = site, privateHosts = privateHosts.toList()))
            ?: return FillLookup.Failed
        return if (r.ok) FillLookup.Matches(r.logins)
            else if (r.needsUnlock) FillLookup.Locked
            else FillLookup.Failed
    }

    /** The full login [id] for [site]; null when LibreVault can't give it. */
    fun webCredentials(site: String, id: String, privateHosts: Set<String> = emptySet()): VaultWebLogin? =
        transport.takeIf { it.present() }
            ?.ask("webfill", VaultRequest(site = site, loginId = id, privateHosts = privateHosts.toList()))
            ?.takeIf { it.ok }?.logins?.firstOrNull { it.id == id }

    /** The current one-time code for login [id] on [site]; null when there is none. */
    fun webCode(site: String, id: String, privateHosts: Set<String> = emptySet()): String? =
        transport.takeIf { it.present() }
            ?.ask("webcode", VaultRequest(site = site, loginId = id, privateHosts = privateHosts.toList()))
            ?.takeIf { it.ok }?.code?.takeIf { it.isNotEmpty() }

    /** Asks LibreVault to open its unlock screen; false when it isn't installed. */
    fun openUnlock(): Boolean {
        if (!transport.installed()) return false
        // Only editions, and only off the main thread, take the hello path. The ask is marked
        // deliberate first so that hello may carry the edition.
        if (asEdition != null && !onUiThread()) {
            EditionAsk.deliberate(now())
            // A hello that comes back not allowed has already put the question in front of the person.
            if (transport.present()) {
                val observed = transport.ask("hello", VaultRequest())
                // The not-allowed reply already put the question to the person, so no unlock
                // screen is opened.
                if (observed?.notAllowed == true) return true
            }
        }
        return transport.openUnlock("to continue")
    }

    private companion object {
        /**
         * All times are in milliseconds.
         */
        const val START_WAIT_MS = 20000L
        const val CACHE_MS = 3000L
        const val NEG_MS = 30000L
        const val BACKGROUND_NEG_MS = 300000L
        const val SILENT_NEG_MS = 8000L
        const val PERSON_MS = 8000L
        const val WAIT_MS = 300000L
        const val NOT_READY_MS = 4000L
        const val OPENING_HOLD_MS = 180000L
        const val NOT_READY_NOTE = "Waiting for LibreVault to open your vaults."
        const val LibreVaultNeeded_UNLOCK = "Unlock LibreVault to continue."
    }
}
