package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.withContext
import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.bank.KeyRole
import org.zalvotix.admin.bank.KeyRoleOf
import org.zalvotix.admin.bank.KeyRoles
import org.zalvotix.admin.bank.PubKey
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.ssh.SshKeys
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.status.SshOutcome

/**
 * Keeps the key records in step with the servers: puts this device's own key up, reads the logins that answer, takes over the
 * key LibreVault holds when it is the one in use, removes expired, repeated and old keys, and manages the keys found in this
 * computer's .ssh folder, including the helper key.
 */
class KeyReconcile(private val c: Controller) {

    private val p: Platform get() = c.p
    private val lastRun = HashMap<String, Long>()
    private val running = HashSet<String>()
    val computerKeys: SnapshotStateList<ComputerKey> = mutableStateListOf()
    var computerScanned = false
        private set

    companion object {
        /** The file name of the helper key in the computer's .ssh folder. */
        const val HELPER_FILE = "zalvotix-helper"
    }

    /** Minimum time between two automatic passes over the same server. */
    var everyMs: Long = 10 * 60_000L

    /** How long a turned-away clean-up, or a logged reason for skipping one, waits before it is tried or logged again. */
    var tidyRetryMs: Long = 60 * 60_000L

    /**
     * Repeat clean-up backs off under "dup:<id>" and old-key clean-up under the bare id, so a
     * failure of one does not delay the other.
     */
    private val tidyFailedAt = HashMap<String, Long>()
    private val skipLoggedAt = HashMap<String, Long>()

    /**
     * On connecting to a server: take this device's own key up if it is missing; once in a while read the keys that answer,
     * take over the held key where it is the one in use, and remove expired, old and repeated keys.
     */
    suspend fun onConnect(s0: Server, force: Boolean = false) {
        // The list entry is read again because the passed-in copy may be stale, for example when
        // an earlier step changed keyFp.
        val s = c.servers.firstOrNull { it.id == s0.id } ?: s0
        if (c.vaultPaused()) return                  // nothing to sign in with
        if (!p.device.canRunSsh || s.paired?.isMember == true || !c.hasSsh(s)) return
        val now = p.now()
        if (!force) {
            val last = lastRun[s.id]
            if (last != null && now - last < everyMs) return
        }
        // Only one pass per server at a time. lastRun is set before the steps run, so a second
        // call within everyMs returns even while the first pass is still going.
        if (!running.add(s.id)) return
        lastRun[s.id] = now
        try {
            // Each step runs on its own, so one that fails does not stop the rest.
            runCatching { ensureOwn(s) }
            val facts = c.settings.keyFacts[s.id]
            // The server is read again only when no facts exist, a pass is forced, or the facts
            // are older than everyMs.
            if (facts == null || force || now - facts.at > everyMs) runCatching { c.bank.scan(s) }
            runCatching { adoptHeldKey(s) }
            runCatching { expire(s) }
            runCatching { tidyOld(s) }
            runCatching { tidyRepeats(s) }
        } finally { running.remove(s.id) }
    }

    /** Take this device's own key up on a box it can reach, the moment it can sign in. */
    suspend fun ensureOwn(s: Server): String? {
        if (s.paired?.isMember == true) return null
        val me = c.enroll.me()
        val mine = me?.sshFp?.takeIf { it.isNotBlank() }
        val facts = c.settings.keyFacts[s.id]
        // Without the enrolled flag the key counts as missing. With the flag, the server's own
        // list decides when it can be read.
        val there = if (!c.enroll.enrolledOn(s)) false
            else if (facts == null || mine == null) true                  // can't read the facts: fall back to the planted flag
            else facts.keys.values.any { it.contains(mine) }              // the server's own list is what counts
        if (there) return null
        // Without a working login and without a held key there is no way in, so enrolling is left
        // for later.
        if (c.sshMode[s.id] != SshMode.OK && c.enroll.serverKey(s) == null) return null   // nothing to sign in with yet
        return c.enroll.enrolOne(s)
    }

    /**
     * If the key LibreVault holds logs in alone, it is the one in use: record its fingerprint over the written-down one.
     * Otherwise try to put the held key back on the server through [healHeldKey].
     */
    suspend fun adoptHeldKey(s0: Server): Boolean {
        val s = c.servers.firstOrNull { it.id == s0.id } ?: s0
        if (s.paired?.isMember == true || !c.hasSsh(s)) return false
        // Nothing is tried before what answers on the server is confirmed.
        if (!c.factsConfirmed(s)) {
            skip(s, "facts", "what answers on the server is not confirmed yet", "adopt")
            return false
        }
        val held = c.enroll.serverKey(s)
        if (held == null) {
            if (!s.keyFp.isNullOrBlank())
                skip(s, "vault", "LibreVault has not given the server key yet", "adopt")
            return false
        }
        val heldKeyFp = heldFp(held)
        if (heldKeyFp.isBlank()) {
            skip(s, "held key", "the key LibreVault holds has no readable fingerprint", "adopt"); return false
        }
        if (heldKeyFp == s.keyFp) return false                 // already the key that is written down
        if (withContext(p.io) { c.enroll.provesHow(s, SshWho.Pem(held.secret)) == SshOutcome.OK }) {
            c.enroll.setServerKeyFp(s.id, heldKeyFp)
            p.log("keys: ${s.name}: the key LibreVault holds (${heldKeyFp.take(20)}) logs in alone, so it is the one in use; the written-down key (${s.keyFp?.take(20) ?: "none"}) is replaced by it")
            return true
        }
        skip(s, "held key", "the key LibreVault holds (${heldKeyFp.take(20)}) does not log in alone, so the written-down key (${s.keyFp?.take(20) ?: "none"}) is left as it is${c.keys.lastWhy.takeIf { it.isNotBlank() }?.let { " [$it]" } ?: ""}", "adopt")
        return healHeldKey(s, held, heldKeyFp)
    }

    /** The fingerprint of a held key, derived from its public line; the stored fingerprint when that cannot be read. */
    internal fun heldFp(held: ServerKey): String =
        runCatching { KeyFacts.parsePub(held.publicKey, p.crypto)?.fp }.getOrNull() ?: held.fingerprint

    /**
     * Puts the public half of the held key on the server when the server refuses it and this device's own key still logs in
     * alone. If the held key then logs in alone, it becomes the one in use; if not, the line just added is taken off again.
     */
    internal suspend fun healHeldKey(s: Server, held: ServerKey, heldFp: String): Boolean {
        // Every early exit is logged under kind "heal" and reports false.
        fun say(m: String): Boolean { skip(s, "heal", m, kind = "heal"); return false }
        if (s.paired?.isMember == true) return say("this is a member's server")
        val facts = c.settings.keyFacts[s.id] ?: return say("the logins were not read yet")
        if (facts.keys.values.any { it.contains(heldFp) })
            return say("the held key is on the server already, so adding it again would not help")
        // This device's own key does the work, so it has to be on the server.
        val mine = c.enroll.me()?.sshFp?.takeIf { it.isNotBlank() }
            ?: return say("this device has no key of its own on record")
        // Both the enrolled flag and the server's list must show this device's key, since it is
        // the key that adds the line.
        if (!c.enroll.enrolledOn(s) || facts.keys.values.none { it.contains(mine) })
            return say("this device's own key is not known to be on the server")
        val who = c.enroll.deviceWhoPublic() ?: return say("this device's own key is missing")
        // Only a clear AUTH refusal counts; any other outcome means the server's answer is
        // unknown, and adding a line then could duplicate a key that already works.
        val refused = withContext(p.io) { c.enroll.provesHow(s, SshWho.Pem(held.secret)) }
        if (refused != SshOutcome.AUTH)
            return say("the server did not refuse the held key with a clear answer (${refused.name.lowercase()}), so nothing is added")
        if (withContext(p.io) { c.enroll.provesHow(s, who) } != SshOutcome.OK)
            return say("this device's own key does not log in alone now, so nothing is added")
        // The added line carries this host's label, so the undo can find exactly that line.
        val label = Encrypt.hostnameFor(s.name)
        val line = Encrypt.keyLine(held.publicKey) ?: return say("the held key's public half is not readable")
        // parts[0] is the key type and parts[1] its body; the key's own comment is dropped and
        // replaced by "libreadmin-key <label>", which is exactly the last two fields removeOwnLine
        // matches on.
        val parts = line.split(' ')
        val script = c.keys.addScript("${parts[0]} ${parts[1]} libreadmin-key $label")
            ?: return say("the line to add looks wrong")
        p.log("keys: ${s.name}: the server does not know the key LibreVault holds (${heldFp.take(20)}); adding its public half to the login, labelled $label")
        val added = withContext(p.io) { c.ssh.run(SshCall(SshTo.OfServer(s), who, "sh -s", script, 40_000)) }
        // A null result or output without the LIBREADMIN_OK marker counts as not added, and
        // nothing is undone.
        if (added?.out?.contains("LIBREADMIN_OK") != true) {
            p.log("keys: ${s.name}: the held key's public half could not be added (the server did not take it); nothing changed")
            return false
        }
        val okOwn = withContext(p.io) { c.enroll.provesHow(s, SshWho.Pem(held.secret)) }
        if (okOwn == SshOutcome.OK) {
            c.enroll.setServerKeyFp(s.id, heldFp)
            p.log("keys: ${s.name}: the key LibreVault holds (${heldFp.take(20)}) was put back on the server and logs in alone, so it is the one in use")
            runCatching { c.bank.scan(s) }
            return true
        }
        // The undo counts as done only when the marker comes back; otherwise the log tells the
        // user which line to remove by hand.
        val took = withContext(p.io) { c.ssh.run(SshCall(SshTo.OfServer(s), who, "sh -s", removeOwnLine(parts[1], label), 40_000)) }
            ?.out?.contains("LIBREADMIN_OK") == true
        p.log("keys: ${s.name}: the held key still does not log in after adding it, so the line just added was ${if (took) "taken off again; nothing else was touched" else "NOT taken off again: remove the line ending in 'libreadmin-key $label' with this key from the login's authorized_keys"}")
        runCatching { c.bank.scan(s) }
        return false
    }

    /** A shell command that removes from authorized_keys only the line with this key body and this device's label. */
    internal fun removeOwnLine(body: String, label: String): String =
        "set -e; f=~/.ssh/authorized_keys; [ -f \"\$f\" ] || { echo LIBREADMIN_OK; exit 0; }; " +
                "awk -v b='$body' -v m='libreadmin-key' -v h='$label' " +
                "'NF >= 4 && \$2 == b && \$(NF-1) == m && \$NF == h { next } { print }' \"\$f\" > \"\$f.lpheal\"; " +
                "cat \"\$f.lpheal\" > \"\$f\"; rm -f \"\$f.lpheal\"; echo LIBREADMIN_OK"

    /** Removes key lines the server lists more than once.
     *  @return how many were removed on this server */
    suspend fun tidyRepeats(s0: Server): Int {
        val s = c.servers.firstOrNull { it.id == s0.id } ?: s0
        if (s.paired?.isMember == true || !c.hasSsh(s) || c.sshMode[s.id] != SshMode.OK) return 0
        if (!c.factsConfirmed(s)) return 0
        if ((c.settings.keyFacts[s.id]?.repeatedLines ?: 0) <= 0) return 0
        val now = p.now()
        val last = tidyFailedAt["dup:${s.id}"]
        // With no failure on record, last counts as -tidyRetryMs, so the first try always goes
        // ahead. Example: with tidyRetryMs 3,600,000 and a failure at 1,000,000, a call at
        // 2,000,000 sees 1,000,000 < 3,600,000 and waits.
        if (now - (last ?: -tidyRetryMs) < tidyRetryMs) return 0
        val n = c.bank.dedupe(s)
        // No lines removed counts as a failure, so the next try waits tidyRetryMs.
        if (n == 0) { tidyFailedAt["dup:${s.id}"] = p.now(); return 0 }
        c.say("Removed repeated key lines on ${s.name}. Each key is listed once now.")
        return n
    }

    /** Logs why a step was skipped, at most once per [tidyRetryMs] for the same server, kind and reason. */
    private fun skip(s: Server, reason: String, why: String, kind: String = "tidy"): Int {
        val k = "${s.id}|$kind|$reason"
        val now = p.now()
        val last = skipLoggedAt[k]
        // Same back-off rule as for the clean-ups. skip always returns 0, so callers that count
        // removals can return it directly.
        if (now - (last ?: -tidyRetryMs) >= tidyRetryMs) {
            skipLoggedAt[k] = p.now()
            p.log(if (kind == "tidy") "keys: ${s.name}: old keys are not removed yet ($reason): $why"
                else "keys: ${s.name}: the key note was not changed ($reason): $why")
        }
        return 0
    }

    /**
     * Removes the old keys marked [KeyRole.NOT_NEEDED], but only when the logins were read, the key in use is known and this
     * device's own key can still sign in.
     * @return how many keys were removed
     */
    suspend fun tidyOld(s0: Server): Int {
        var s = c.servers.firstOrNull { it.id == s0.id } ?: s0
        if (s.paired?.isMember == true || !c.hasSsh(s)) return 0
        // A held key that differs from the written-down one is settled first, so a rekeyed key is not taken for an old one.
        val heldNow = c.enroll.serverKey(s)
        if (heldNow != null) {
            val heldNowFp = heldFp(heldNow)
            if (heldNowFp.isNotBlank() && heldNowFp != s.keyFp) {
                runCatching { adoptHeldKey(s) }
                // adoptHeldKey may have changed keyFp, so the server is read again before any key
                // is judged old.
                s = c.servers.firstOrNull { it.id == s0.id } ?: s
            }
        }
        val facts = c.settings.keyFacts[s.id]
        val held = c.enroll.serverKey(s)
        // A key is never removed while it is the held key, under either its stored or its derived
        // fingerprint, the written-down key, the unlock key or one of this vault's own keys.
        val old = roles(s).filter { it.value.role == KeyRole.NOT_NEEDED && it.value.old }.keys.filter { fp ->
            fp != held?.fingerprint && fp != held?.let { heldFp(it) } &&
                fp != s.keyFp && fp != s.unlockKeyFp && fp !in c.ownFingerprints()
        }
        // When nothing is old, this returns quietly, before any skip reason is logged.
        if (old.isEmpty()) return 0
        if (c.sshMode[s.id] != SshMode.OK) return skip(s, "login", "the server is not signed in to yet")
        if (!c.factsConfirmed(s)) return skip(s, "facts", "what answers on the server is not confirmed yet")
        if (facts == null) return skip(s, "facts", "the logins were not read yet")
        if (held != null) {
            if (heldFp(held) != s.keyFp) return skip(s, "key note", "the key LibreVault holds differs from the one written down")
        } else {
            if (!s.keyFp.isNullOrBlank()) return skip(s, "vault", "LibreVault has not given the server key yet")
            val mine = c.enroll.me()?.sshFp?.takeIf { it.isNotBlank() }
            if (mine == null || !c.enroll.offersOwnKey(s))
                return skip(s, "own key", "this device's own key is not on the server")
            if (mine !in facts.keys.values.flatten())
                return skip(s, "own key", "this device's own key was not seen among the server's logins")
        }
        val now2 = p.now()
        val last2 = tidyFailedAt[s.id]
        if (now2 - (last2 ?: -tidyRetryMs) < tidyRetryMs) return 0
        // The removal goes through the same confirmed clean-up the user runs.
        val recs = c.settings.keys.filter { it.fp in old }
        val sel = Cleanup(s.id, recs).apply { for (r in recs) chosen[r.fp] = true }
        val err = c.bank.confirmCleanup(sel)
        // Only what the server no longer lists is reported as removed.
        val still = c.settings.keyFacts[s.id]?.keys?.values?.flatten()?.toSet() ?: emptySet()
        val gone = recs.filter { it.fp !in still }
        for (r in gone) p.log("keys: removed the old ${Brand.name} key ${r.comment.ifBlank { r.fp.take(20) }} (${r.fp.take(20)}) from ${s.name}: nothing uses it any more")
        if (err != null) { tidyFailedAt[s.id] = p.now(); p.log("keys: ${s.name}: clean-up of old keys stopped: $err") }
        return gone.size
    }

    /** Removes keys whose expiry date has passed from this server, and clears the expiry of keys no server lists any more. */
    suspend fun expire(s: Server) {
        val now = p.now()
        val facts = c.settings.keyFacts[s.id]
        val here = facts?.keys?.values?.flatten()?.toSet() ?: emptySet()
        // expiresAt 0 means no expiry, so 1..now takes only keys whose date has passed, and only
        // those this server lists.
        for (r in c.settings.keys.filter { it.expiresAt in 1L..now && it.fp in here }) {
            val label = r.name.ifBlank { r.comment.ifBlank { "A temporary key" } }
            val err = c.bank.removeKey(s, r.fp)
            // A removal counts only when the fresh reading no longer lists the key.
            val still = err == null && c.settings.keyFacts[s.id]?.keys?.values?.any { x -> x.contains(r.fp) } == true
            if (err == null && !still) {
                c.say("$label was temporary, so it was removed from ${s.name}.")
            } else {
                c.say(err ?: "$label could not be removed from ${s.name}: it is still there after a fresh look.", true)
            }
        }
        // Servers whose logins were never read add nothing here, so a key listed only there has
        // its expiry cleared too.
        val all = c.servers.mapNotNull { c.settings.keyFacts[it.id] }.flatMap { it.keys.values.flatten() }.toSet()
        val done = c.settings.keys.filter { it.expiresAt in 1L..now && it.fp !in all }
        if (done.isNotEmpty()) {
            update(done.map { it.fp }.toSet()) { r ->
                r.copy(expiresAt = 0, note = r.note.ifBlank { "Removed itself on ${KeyRoles.day(now)}" })
            }
        }
    }

    private fun update(fps: Set<String>, f: (KeyRecord) -> KeyRecord) {
        val st = c.settings
        c.updateSettings(st.copy(keys = st.keys.map { if (it.fp in fps) f(it) else it }))
        c.secretsRev++
    }

    /** Marks a key as this user's own, with a name, a note and, when [days] is above zero, an expiry date. */
    fun adopt(fp: String, name: String, note: String, days: Int) {
        val now = p.now()
        update(setOf(fp)) { r ->
            r.copy(
                name = name.trim().take(60),
                note = note.trim().take(160),
                mine = true,
                expiresAt = if (days > 0) now + days * 86_400_000L else 0L,
                addedAt = r.addedAt.takeIf { it > 0 } ?: now,
            )
        }
    }

    /** Sets the name and note of a key; other fields keep their value. */
    fun describe(fp: String, name: String, note: String) {
        update(setOf(fp)) { r -> r.copy(name = name.trim().take(60), note = note.trim().take(160)) }
    }

    /** Marks a key as this user's own without a name. */
    fun keep(fp: String) = update(setOf(fp)) { r ->
        r.copy(mine = true, addedAt = r.addedAt.takeIf { it > 0 } ?: p.now())
    }

    /** The fingerprints on this server that are marked as no longer needed. */
    fun notNeeded(s: Server): List<String> = roles(s).filterValues { it.role == KeyRole.NOT_NEEDED }.keys.toList()

    /** The role of each key the server's logins list; empty when the logins were not read. */
    fun roles(s: Server): Map<String, KeyRoleOf> {
        val facts = c.settings.keyFacts[s.id] ?: return emptyMap()
        val mine = c.settings.keys.associateBy { it.fp }
        val servers = c.servers.toList()
        // This vault's own keys, plus the key it holds for this server.
        val shown = c.ownFingerprints()
        // A held key whose fingerprint is blank is not counted as own.
        val own = run { val k = c.enroll.serverKey(s); shown + listOfNotNull(k?.let { heldFp(it) }?.ifBlank { null }) }
        // The same fingerprint can appear under several logins; each gets one role.
        return facts.keys.values.flatten().distinct()
            .associateWith { fp ->
                KeyRoles.classify(fp, mine[fp], s, servers, c.settings.enrolled, own)
            }
    }

    /** How many keys on this server LibreVault cannot explain. */
    fun unknownCount(s: Server): Int = roles(s).count { it.value.role == KeyRole.UNKNOWN }

    /** Removes from one server what [roles] marks as no longer needed, through the confirmed clean-up. */
    suspend fun removeNotNeeded(s: Server): String? {
        val fps = notNeeded(s)
        if (fps.isEmpty()) return null
        return c.bank.confirmCleanup(Cleanup(s.id, c.settings.keys.filter { it.fp in fps }).apply { for (fp in fps) chosen[fp] = true })
    }

    /** The absolute paths named by IdentityFile lines in the ssh config and the files it includes. */
    internal fun identityFiles(): List<String> = runCatching {
        val home = p.local.home()
        val texts = ArrayList<String>()
        p.sshConfig.main()?.let { main ->
            texts.add(main)
            // One Include line can name several patterns separated by whitespace.
            for (m in Regex("(?im)^\\s*Include\\s+(.+)$").findAll(main)) {
                for (pat in Regex("\\s+").split(m.groupValues[1])) texts += p.sshConfig.include(pat)
            }
        }
        // The closing quote must match the opening one. A path with spaces does not match. On any
        // failure the whole list is empty.
        texts.flatMap { t ->
            Regex("(?im)^\\s*IdentityFile\\s+(\"?)([^\"\\s]+)\\1").findAll(t).map { it.groupValues[2] }.toList()
        }
            .map { if (it.startsWith("~/")) "$home/${it.removePrefix("~/")}" else it }
            .filter { it.startsWith("/") && it != "/dev/null" }
            .distinct()
    }.getOrDefault(emptyList())

    /** Reads the public keys in this computer's .ssh folder and the config's identity files into the key records. */
    fun scanComputer() {
        if (!p.device.hasSshConfig || p.device.kind == "android") return
        val dev = c.enroll.deviceId()
        val name = c.enroll.deviceName()
        val files = runCatching { p.local.sshPublicKeys() }.getOrDefault(emptyList())
        var reg = c.settings.keys
        val found = ArrayList<Pair<String, PubKey>>()
        for (f in files) {
            if (!f.path.endsWith(".pub")) continue
            val pub = KeyFacts.parsePub(f.text, p.crypto) ?: continue
            found += f.path to pub
            reg = KeyBank.add(reg, "pc:$dev:${tilde(f.path)}", listOf(pub), p.now())
        }
        // Keys named in the ssh config whose public half was not among the folder's files.
        for (path in identityFiles()) {
            val pubPath = if (path.endsWith(".pub")) path else "$path.pub"
            // A public file already read from the folder is not read twice.
            if (found.any { it.first == pubPath }) continue
            val text = runCatching { p.local.readText(pubPath) }.getOrNull() ?: continue
            val pub = KeyFacts.parsePub(text, p.crypto) ?: continue
            found += pubPath to pub
            reg = KeyBank.add(reg, "pc:$dev:${tilde(pubPath)}", listOf(pub), p.now())
        }
        // The helper is found by its file name, HELPER_FILE plus ".pub".
        val helperFp = found.firstOrNull { it.first.substringAfterLast('/') == "zalvotix-helper.pub" }?.second?.fp
        // Only records whose key was found here get this device's id and name. mine and helper are
        // only ever turned on here, and a name is set only when blank.
        reg = reg.map { r ->
            val hit = found.any { it.second.fp == r.fp }
            if (!hit) r
            else r.copy(
                name = if (r.fp == helperFp && r.name.isBlank()) "$name \u00b7 helper" else r.name,
                mine = r.mine || r.fp == helperFp,
                deviceId = dev,
                device = name,
                helper = r.helper || r.fp == helperFp,
            )
        }
        // Settings are written, and the counter raised, only when a record changed.
        if (reg != c.settings.keys) {
            c.updateSettings(c.settings.copy(keys = reg))
            c.secretsRev++
        }
        val byFp = reg.associateBy { it.fp }
        computerKeys.clear()
        computerKeys.addAll(found.map { ComputerKey(it.first, it.second, byFp[it.second.fp]) })
        computerScanned = true
    }

    /** Writes a path under the home folder with a leading "~/". */
    private fun tilde(path: String): String {
        val h = p.local.home()
        return if (path.startsWith("$h/")) "~/" + path.removePrefix("$h/") else path
    }

    /** The servers whose logins list this fingerprint. */
    fun opens(fp: String): List<Server> =
        c.servers.filter { s -> c.settings.keyFacts[s.id]?.keys?.values?.any { fp in it } == true }

    /** The first line of the helper key's public file, or null when there is none. */
    fun helperLine(): String? =
        runCatching { p.local.readText(p.local.home() + "/.ssh/zalvotix-helper.pub") }.getOrNull()
            ?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim()

    fun hasHelper(): Boolean = helperLine() != null

    /**
     * Makes the helper key on this computer if it is missing, records it as this device's own, and adds its public line to each
     * server that does not list it yet.
     * @return per server id, null when the key is there, otherwise what went wrong
     */
    suspend fun makeHelper(servers: List<Server>): Map<String, String?> {
        val out = LinkedHashMap<String, String?>()
        if (p.device.kind == "android" || !p.device.hasSshConfig) {
            for (s in servers) out[s.id] = "Only a computer makes a helper key."
            return out
        }
        val name = c.enroll.deviceName()
        var line = helperLine()
        if (line == null) {
            val base = p.local.home() + "/.ssh/zalvotix-helper"
            // A private key without its public half is never overwritten.
            if (p.local.exists(base)) {
                for (s in servers) out[s.id] = "A private key file $base already exists without its public half. Move it aside (or restore the .pub file) and try again; it was not touched."
                return out
            }
            val k = SshKeys.generate(p.crypto, "zalvotix-helper $name")
            p.local.writePrivate(base, k.privatePem)
            p.local.writeText("$base.pub", k.publicLine + "\n")
            line = k.publicLine
        }
        val pub = KeyFacts.parsePub(line, p.crypto) ?: run {
            for (s in servers) out[s.id] = "The helper key file isn't a public key."
            return out
        }
        val dev = c.enroll.deviceId()
        c.updateSettings(c.settings.copy(keys = KeyBank.add(c.settings.keys, "pc:$dev:~/.ssh/zalvotix-helper.pub", listOf(pub), p.now()).map { r ->
            if (r.fp == pub.fp) r.copy(
                name = r.name.ifBlank { "$name \u00b7 helper" },
                mine = true,
                deviceId = dev,
                device = name,
                helper = true,
                addedAt = r.addedAt.takeIf { it > 0 } ?: p.now(),
            ) else r
        }))
        c.secretsRev++
        for (s in servers) {
            // null when the server already lists the key; a thrown error becomes a short message
            // with its class name.
            out[s.id] = if (opens(pub.fp).any { it.id == s.id }) null
                else runCatching { c.bank.addKeyLine(s, line) }.getOrElse { "Stopped (${it::class.simpleName})." }
        }
        // The rescan puts the new helper into computerKeys.
        scanComputer()
        return out
    }
}
