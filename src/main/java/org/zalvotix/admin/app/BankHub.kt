package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.zalvotix.admin.bank.Finding
import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.bank.KeyClass
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.bank.PubKey
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.server.AuthorizedKeys
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.ssh.SshKeys
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

class BankHub(internal val c: Controller) {
    private val p: Platform get() = c.p
    /**
     * Server ids with a look running; absent means idle.
     */
    val busy = mutableStateMapOf<String, Boolean>()
    var message by mutableStateOf("")
    var cleanup by mutableStateOf<Cleanup?>(null)
    var removal by mutableStateOf<OldKeyRemoval?>(null)
    val pcKeys = mutableStateListOf<PcKey>()
    var pcScanned by mutableStateOf(false)
    /** Servers whose keys are still unknown after the last look.
     * Cleared once findings arrive. */
    val lookFailed = mutableStateMapOf<String, Boolean>()
    // When each server's last look was started; a new look for it waits
    // until lookRetryMs has passed.
    private val lastTry = HashMap<String, Long>()
    // How long ensureLook waits for a look before giving up on it.
    var lookTimeoutMs: Long = 45_000L
    /**
     * Five minutes, 300,000 ms.
     */
    var lookRetryMs: Long = 5 * 60_000L

    // The current copy of the server from the list, so a change made since
    // (a login fixed, a rename) is not lost; the given one if it is gone.
    private fun fresh(s: Server): Server =
        c.servers.firstOrNull { it.id == s.id } ?: s

    // The key to sign into a server with, in order: this device's own key
    // when the server offers it; the app's stored key for the server unless
    // that was refused; else the login the person chose. With the plain
    // login, clean-up is unavailable and no key is removed.
    internal fun who(s: Server): SshWho {
        if (c.enroll.offersOwnKey(s)) {
            c.enroll.deviceWhoPublic()?.let { return it }
        }
        if (!c.enroll.spareKeyRefused(s)) {
            c.enroll.serverKey(s)?.let { return SshWho.Pem(it.secret) }
        }
        return SshWho.Login
    }

    // The keys actually authorized on a server, with names, from the last
    // look there; null = not looked at yet.
    fun findings(s: Server): List<Finding>? {
        // Null until a look has stored facts for this server id.
        val f = c.settings.keyFacts[s.id] ?: return null
        return KeyBank.findings(
            s, f, c.settings.keys, c.servers.toList(),
            c.settings.enrolled, c.settings.vpnPeers[s.id].orEmpty(),
            p.now(), c.ownFingerprints(),
        )
    }

    // Start a look at a server whose keys are not known yet, unless one is
    // running already or the last try is more recent than lookRetryMs.
    // Waits at most lookTimeoutMs; a server still unknown after that is
    // marked in lookFailed.
    suspend fun ensureLook(s: Server) {
        // Keys already known clear any earlier failure mark without a new look.
        if (c.settings.keyFacts[s.id] != null) {
            lookFailed.remove(s.id)
            return
        }
        // This is checked before the stamp, so asking again while a look runs does not push the
        // retry time forward.
        if (busy[s.id] == true) return
        val now = p.now()
        lastTry[s.id]?.let { if (now - it < lookRetryMs) return }
        // The try is stamped before the look starts, so a look that fails or times out still holds
        // off the next one for lookRetryMs.
        lastTry[s.id] = now
        // The look runs on the controller's scope, so giving up the wait
        // below does not cancel it.
        val job = c.scope.launch { runCatching { scan(s) } }
        // withTimeoutOrNull gives null when the wait runs out, and "== true" turns that null into
        // false.
        val found = withTimeoutOrNull(lookTimeoutMs) { job.join(); true } == true
        if (c.settings.keyFacts[s.id] != null) lookFailed.remove(s.id)
        else lookFailed[s.id] = true
        if (!found) {
            // Let the look finish on its own and clear the mark if it got
            // there after all.
            c.scope.launch {
                job.join()
                if (c.settings.keyFacts[s.id] != null) lookFailed.remove(s.id)
            }
        }
    }

    // Read what is authorized in its logins + what else is in the bank.
    // null = success, a sentence = what blocked the look.
    suspend fun scan(s0: Server): String? {
        val s = fresh(s0)
        // Set before the try so that ensureLook skips this server while the look runs.
        busy[s.id] = true
        try {
            val r = withContext(p.io) {
                c.ssh.run(SshCall(SshTo.OfServer(s), who(s), "sh -s", KeyBank.SCAN, 40_000))
            }
            val parsed = try {
                KeyBank.parseScan(r.out, s.sshUser, p.crypto, p.now())
            } catch (e: Exception) { return "Couldn't read the logins of ${s.name}." }
            val (facts, pubs) = parsed
            // Taken before the edit below, so it is the previous look's fingerprints; null means
            // this server had never been looked at.
            val before: Set<String>? = c.settings.keyFacts[s.id]?.keys?.values?.flatten()?.toSet()
            // Refresh this device's keys for the server too; a failure there
            // does not spoil the look.
            runCatching { c.deviceKeys.read(s) }
            // Reassigned inside the edit, so the labels further down are read from the register
            // with this look's keys already merged in.
            var keys = c.settings.keys
            c.editSettings {
                keys = KeyBank.merge(it.keys, "server:${s.id}", pubs, p.now())
                // And the same keys per login.
                for ((login, fps) in facts.keys) keys = KeyBank.add(keys, "server:${s.id}:$login",
                    pubs.filter { it.fp in fps }, p.now())
                it.copy(keys = keys, keyFacts = it.keyFacts + (s.id to facts))
            }
            if (before == null) return null // the first look is the baseline
            // Only keys that appeared are reported: with {A, B} before and {B, C} now, this is
            // {C}, and the loss of A goes unmentioned.
            val new = facts.keys.values.flatten().toSet() - before
            if (new.isNotEmpty() && c.settings.notifications) {
                val names = new.mapNotNull { fp -> keys.firstOrNull { it.fp == fp }?.let(KeyBank::label) }
                p.notifier.notify(
                    "New SSH key on ${s.name}",
                    names.joinToString(", ").ifBlank { "${new.size} new" },
                )
            }
            return null
        } finally {
            busy.remove(s.id)
        }
    }

    fun classify(fp: String, cls: KeyClass?, purpose: String = "") {
        val s = c.settings
        c.updateSettings(s.copy(keys = s.keys.map {
            // A null class clears the key's class; the purpose is trimmed and cut to 80
            // characters.
            if (it.fp == fp) it.copy(cls = cls?.name,
                purpose = purpose.trim().take(80)) else it
        }))
    }

    // Offer the unknown and stale keys on a server for removal, none ticked
    // yet; the keys this app relies on are left out.
    fun previewCleanup(s: Server) {
        val f = findings(s) ?: return
        val keep = protectedFps(s)
        val fps = f.filter {
            // Only these three finding ids are offered; findings without a fingerprint are
            // dropped, and distinct() merges a key seen in several logins.
            it.id == "unknown" || it.id == "stale" || it.id == "stale-old"
        }.mapNotNull { it.fp }.filter { it !in keep }.distinct()
        // Fingerprints no longer in the register are left off the offer without a word.
        cleanup = Cleanup(s.id, fps.mapNotNull { fp -> c.settings.keys.firstOrNull { it.fp == fp } })
            .also { cl -> cl.keys.forEach { cl.chosen[it.fp] = false } }
    }

    // The keys that must survive a clean-up of this machine no matter who
    // asks: the server's own and unlock keys, this device's key and the keys
    // of the devices enrolled on it. Clean-up drops these even if ticked.
    private fun protectedFps(s: Server): Set<String?> =
        setOfNotNull(s.keyFp, s.unlockKeyFp, c.enroll.me()?.sshFp?.takeIf { it.isNotBlank() }) +
            c.settings.enrolled.filter { s.id in it.servers }.map { it.sshFp }

    // Remove the ticked keys from the server. Nothing is touched unless the
    // key this app signs in with works first; it is checked again afterwards
    // and a fresh look confirms which keys actually left. A cleanup passed in
    // leaves the panel's own cleanup alone.
    suspend fun confirmCleanup(own: Cleanup? = null): String? {
        val fromPanel = own == null
        val cl = own ?: cleanup ?: return null
        val s = c.servers.firstOrNull { it.id == cl.serverId } ?: return null
        val fps = cl.chosen.filterValues { it }.keys
        if (fps.isEmpty()) return "No key was ticked, so nothing was removed."
        val keep = who(s)
        if (keep == SshWho.Login) {
            return "Clean-up needs ${Brand.name}'s own key on ${s.name} first (Setup, SSH key)."
        }
        if (!withContext(p.io) { proves(s, keep) }) {
            return "${Brand.name}'s key doesn't log in to ${s.name} right now, so nothing was removed."
        }
        // Keys this app relies on are never removed, even if ticked.
        val safe = protectedFps(s)
        // Each key is removed by its body, not its whole line.
        val doomed = c.settings.keys.filter { it.fp in fps && it.fp !in safe }
        // Keys whose public line yields no body are dropped here and never sent.
        val targets = doomed.mapNotNull { k -> AuthorizedKeys.body(k.publicLine)?.let { k to it } }
        if (targets.isEmpty()) {
            return if (fps.any { it in safe })
                "The ticked keys are the ones this app logs in with, so they stay. Nothing was removed."
            else "The ticked keys are not in the register any more. Nothing was removed."
        }
        val partTaken = LinkedHashSet<String>()
        for ((k, body) in targets) {
            val r = withContext(p.io) {
                removeKeyEverywhere(s, keep, body)
            }
            // A refusal stops the loop at once; keys removed before it stay removed, which is why
            // the message depends on partTaken.
            if (!r.out.contains("LIBREADMIN_OK"))
                return "${s.name} refused the change. " + if (partTaken.isEmpty())
                    "Nothing was removed." else "Some keys were already removed; look at the list again."
            // An "lp-left" line means the key stayed in some account; the insertion-ordered set
            // keeps those labels in removal order for the message.
            if (r.out.lines().any { l -> l.startsWith("lp-left ") }) partTaken.add(KeyBank.label(k))
        }
        // The key the app signs in with must still work after the removals.
        if (!withContext(p.io) { proves(s, keep) })
            return "Removed, but the app's key no longer logs in. " +
                "A dated copy of the old file is beside it as authorized_keys.libreadmin-bak.…  " +
                "Use Get me back in."
        // Look again to see which keys actually left.
        scan(s)?.let { return "The keys were asked to go, but ${s.name} could not be read again to check: $it" }
        // A key counts as kept if the fresh look still finds it in any login, or if the server
        // reported lp-left for it; labels go in a set, so repeats collapse.
        val kept = targets.filter { opens(s, it.first.fp) }.map { KeyBank.label(it.first) }.toSet() + partTaken
        val gone = targets.filter { !opens(s, it.first.fp) }
        // Remember the keys that left as removed from this login.
        for ((k, _) in gone) KeyFacts.parsePub(k.publicLine, p.crypto)?.let { c.users.remember(s, s.sshUser, it, "Removed") }
        if (kept.isNotEmpty()) {
            // Keep the keys that stayed on the panel's list, unticked.
            if (fromPanel) {
                // Only keys that were actually sent and are still there go back on the panel, all
                // unticked, so a repeat needs a fresh tick.
                val cl2 = Cleanup(s.id, doomed.filter {
                    targets.any { (k, _) -> k.fp == it.fp } && KeyBank.label(it) in kept })
                cl2.keys.forEach { cl2.chosen[it.fp] = false }
                cleanup = cl2
            }
            return kept.joinToString() + " could not be removed from every account on ${s.name} " +
                "(still there after a fresh look)." +
                if (gone.isNotEmpty()) " ${gone.size} other ${if (gone.size == 1) "key was" else "keys were"} removed." else ""
        }
        // A clean-up passed in by a caller never clears the panel's list.
        if (fromPanel) cleanup = null
        return null
    }

    // Collapse exactly repeated key lines on the server. Returns the number
    // of files rewritten; 0 when nothing was repeated or the app's key
    // cannot sign in.
    suspend fun dedupe(s0: Server): Int {
        val s = fresh(s0)
        val k = who(s)
        // No app key, a failed sign-in and nothing repeated all give 0, so the count alone cannot
        // tell them apart.
        if (k == SshWho.Login) return 0
        if (!withContext(p.io) { proves(s, k) }) return 0
        val r = withContext(p.io) {
            runDedupeScript(s, k)
        }
        if (!r.out.contains("LIBREADMIN_OK")) return 0
        // Each "lp-deduped" line names one rewritten file, so the result is the number of such
        // lines.
        val did = r.out.lines().filter { it.startsWith("lp-deduped ") }
            .map { it.removePrefix("lp-deduped ").trim() }
        if (did.isEmpty()) return 0
        // Only a key that still signs in triggers a fresh look; otherwise the files are left as
        // they are and the problem is only logged.
        if (!withContext(p.io) { proves(s, k) })
            p.log(
                "keys: ${s.name}: repeated lines were removed from ${did.joinToString()}, " +
                "but the app's key no longer logs in; a copy of each file is beside it as authorized_keys.libreadmin-bak"
            )
        else {
            scan(s)
            p.log("keys: removed repeated identical key lines from ${did.joinToString()} on ${s.name}")
        }
        return did.size
    }

    /**
     * False when no look is on record for the server, as well as when no login holds the key.
     */
    private fun opens(s: Server, fp: String): Boolean = c.settings.keyFacts[s.id]?.keys?.values?.any { fp in it } == true

    // Remove one key from a server through the same clean-up path.
    suspend fun removeKey(s: Server, fp: String): String? {
        if (c.settings.keys.none { it.fp == fp }) return "That key isn't in the register any more."
        // A clean-up of one ticked key is passed in, so the panel's own list is left as it is.
        return confirmCleanup(Cleanup(s.id, c.settings.keys.filter { it.fp == fp }).apply { chosen[fp] = true })
    }

    // What went wrong when adding a key did not work, in words the person
    // can act on. A ZalvoTix server has no key login for root, so a root
    // login there is pointed to the right one.
    internal fun addFailedWords(s: Server, r: RunResult): String {
        // An unreachable server gets the same words as everywhere else.
        if (EnrollHub.unreachable(r.exit, r.err)) return EnrollHub.unreachableWords(s.name)
        // A zero exit lands here only because the reply lacked LIBREADMIN_OK, so it is passed on
        // as 1 and still counts as a failure when telling a refused login apart from other errors.
        if (Ssh.classify(if (r.exit == 0) 1 else r.exit, r.err, r.timedOut) != SshOutcome.AUTH)
            return "${s.name} did not take the key. Nothing was added." +
                (r.err.lineSequence().lastOrNull { it.isNotBlank() }?.let { " ($it)" } ?: "")
        c.pair.sshWhyNot(s)?.let {
            return "This computer has no SSH login on ${s.name} yet, so nothing was added. $it"
        }
        // The root hint is added only for a paired server that logs in as root.
        val root = s.paired != null && s.sshUser == "root"
        return "This computer can't log in to ${s.name} as ${s.sshUser} yet, so nothing was added." +
            if (root) " A ZalvoTix server has no key login for root: its login is the one ${Brand.name} looks after " +
                "(often \"zalvotix\"). Change the login with: " +
                "${Brand.cliName} server \"${s.name}\" login --user zalvotix" else ""
    }

    // Add a person's own public key, then look again so it shows up.
    suspend fun addKeyLine(s0: Server, line: String): String? {
        val s = fresh(s0)
        val k = KeyFacts.parsePub(line, p.crypto) ?: return "That doesn't look like a public key. It starts with ssh-ed25519 or ssh-rsa."
        val cmd = c.keys.addScript(k.line) ?: return "That key looks wrong, so it was not sent."
        val r = withContext(p.io) { c.ssh.run(SshCall(SshTo.OfServer(s), who(s), "sh -s", cmd, 40_000)) }
        if (!r.out.contains("LIBREADMIN_OK")) return addFailedWords(s, r)
        return scan(s)
    }

    // A fresh key made here: its public half goes on the server, its
    // private half into the secret keeper.
    suspend fun makeKey(s0: Server, name: String): String? {
        val s = fresh(s0)
        if (!c.secretsAvailable) return LibreVaultNeeded.line(c.secrets.status)
        // A blank name becomes "key", so the comment is "libreadmin-key key".
        val n = name.trim().ifBlank { "key" }
        val k = SshKeys.generate(p.crypto, "libreadmin-key $n")
        val cmd = c.keys.addScript(k.publicLine) ?: return "The new key looks wrong, so it was not sent."
        val r = withContext(p.io) { c.ssh.run(SshCall(SshTo.OfServer(s), who(s), "sh -s", cmd, 40_000)) }
        if (!r.out.contains("LIBREADMIN_OK")) return addFailedWords(s, r)
        val km = KeyFacts.parsePub(k.publicLine, p.crypto)
        val fp = km?.fp ?: ""
        // The alias is the server id plus the last eight characters of the fingerprint; a key
        // whose line fails to parse gets an empty fingerprint here.
        val alias = "${s.id}:${fp.takeLast(8)}"
        // The public half is already on the server at this point, so a failed save leaves it
        // there, as the message says.
        if (!c.secrets.save(SecretKind.SSH_KEY, alias, ServerKey(k.privatePem, k.publicLine, fp).encode()))
            return "${s.name} has the new key now, but it could not be kept. " +
                LibreVaultNeeded.line(c.secrets.status)
        c.secretsRev++
        return scan(s)
    }

    // Does this key sign in to the server right now?
    internal fun proves(s: Server, who: SshWho): Boolean {
        // No input and a 20-second limit; both a zero exit and the echoed marker are needed to
        // count as signed in.
        val r = c.ssh.run(SshCall(SshTo.OfServer(s), who, "echo lp-key-ok", null, 20_000))
        return r.exit == 0 && r.out.contains("lp-key-ok")
    }

    // Replace the app's own key on a server with a fresh one: the new key
    // goes on first and must sign in; only then does it become the key in
    // use and the earlier managed keys are taken off. If that fails, the
    // old key is offered for removal later.
    suspend fun regenerate(s0: Server): String? {
        if (!c.secretsAvailable) return LibreVaultNeeded.line(c.secrets.status)
        val s = fresh(s0)
        val old = c.enroll.serverKey(s)
        // While the old key is there, it signs in; else the usual login.
        val login = old?.let { SshWho.Pem(it.secret) } ?: who(s)
        val k = SshKeys.generate(p.crypto, "libreadmin-key ${Encrypt.hostnameFor(s.name)}")
        val cmd = c.keys.addScript(k.publicLine) ?: return "The new key looks wrong, so it was not sent."
        val r = withContext(p.io) { c.ssh.run(SshCall(SshTo.OfServer(s), login, "sh -s", cmd, 40_000)) }
        if (!r.out.contains("LIBREADMIN_OK")) return "Couldn't add the new key to ${s.name}."
        // The new key has to sign in before it is stored or recorded, so a broken key never
        // replaces a working one.
        if (!withContext(p.io) { proves(s, SshWho.Pem(k.privatePem)) }) {
            // The new key does not sign in: take its line off again.
            AuthorizedKeys.body(k.publicLine)?.let {
                withContext(p.io) {
                    removeKeyLine(s, login, it)
                }
            }
            return "${s.name} did not accept the new key, so it was taken off again. Nothing else changed."
        }
        // The new key works: keep it and record it as the server's key.
        val km = KeyFacts.parsePub(k.publicLine, p.crypto)
        val kfp = km?.fp ?: ""
        // When storing fails, the new key stays authorized on the server and the old one is still
        // recorded.
        if (!c.keys.keep(s, ServerKey(k.privatePem, k.publicLine, kfp)))
            return LibreVaultNeeded.line(c.secrets.status)
        val i = c.servers.indexOfFirst { it.id == s.id }
        if (i >= 0) {
            c.servers[i] = c.servers[i].copy(keyFp = kfp)
            c.save()
        }
        // With the server gone from the list, i is -1; the read then throws inside runCatching and
        // the load is skipped.
        runCatching { c.keys.load(c.servers[i]) }
        // Take the earlier managed keys off, signing in with the new one.
        val removed = c.enroll.removeEarlierManaged(s, SshWho.Pem(k.privatePem), k.publicLine, old?.publicKey)
        // If that failed, offer to take the old key off later; else remember
        // it as replaced.
        val oldpub = old?.publicKey
        // Removal is offered later only when taking the earlier keys off failed and an old key
        // existed.
        if (!removed) oldpub?.let { pub ->
            AuthorizedKeys.body(pub)?.let {
                removal = OldKeyRemoval(s.id, it, "the previous ${Brand.name} key", pub)
            }
        } else oldpub?.let { KeyFacts.parsePub(it, p.crypto) }?.let { c.users.remember(s, s.sshUser, it, "Replaced by a new key") }
        return null
    }

    // Take the previous key off, once the new one signs in. It refuses when
    // the key named is the one in use.
    // null on success.
    suspend fun confirmRemoval(): String? {
        val rm = removal ?: return null
        val s = c.servers.firstOrNull { it.id == rm.serverId } ?: return null
        val vk = c.enroll.serverKey(s) ?: return "The new key is missing from the secret keeper."
        val who = SshWho.Pem(vk.secret)
        if (!withContext(p.io) { proves(s, who) }) return "The new key doesn't log in right now, so the old one stays."
        // Never let "old" turn out to be the key in use.
        if (AuthorizedKeys.body(vk.publicKey) == rm.body) return "That is the key in use; it stays."
        val r = withContext(p.io) {
            removeOldKeyLine(s, who, rm)
        }
        if (!r.out.contains("LIBREADMIN_OK")) return "${s.name} refused the change."
        // Remember the old key as replaced on this login, taking its full
        // line from the register when the removal did not carry one.
        val line = rm.line.ifBlank {
            c.settings.keys.firstOrNull { AuthorizedKeys.body(it.publicLine) == rm.body }?.publicLine.orEmpty()
        }
        KeyFacts.parsePub(line, p.crypto)?.let { c.users.remember(s, s.sshUser, it, "Replaced by a new key") }
        removal = null
        return null
    }

    // The keys on this computer, read from its SSH folder and put in the
    // register under this device.
    fun scanPc() {
        // Without an SSH folder nothing changes, and the previous pcKeys list stays.
        if (!p.device.hasSshConfig) return
        // When the key files cannot be read, the previous pcKeys list and register stay.
        val files = runCatching { p.local.sshPublicKeys() }.getOrElse {
            p.log("keys: couldn't read this computer's SSH keys: ${it.message}")
            return
        }
        // Cleared first so a rescan does not list a file twice.
        pcKeys.clear()
        val dev = c.enroll.deviceId()
        val pubs = ArrayList<PubKey>()
        val passes = HashMap<String, Boolean?>()
        for (f in files) {
            val pub = KeyFacts.parsePub(f.text, p.crypto) ?: continue
            // The private half is the same path without ".pub", and it is kept only if it reads as
            // a private key.
            val priv = p.local.readText(f.path.removeSuffix(".pub"))
                ?.takeIf(KeyFacts::isPrivate)
            // Null when there is no private file or it cannot be parsed, so "unknown" stays apart
            // from "not encrypted".
            val encrypted = priv?.let { KeyFacts.parsePrivate(it)?.encrypted }
            pcKeys.add(PcKey(f.path.removeSuffix(".pub"), pub, encrypted, priv))
            pubs.add(pub)
            passes[pub.fp] = encrypted
        }
        // Keys are merged under the device, then each is added again under its own file path along
        // with its passphrase flag.
        var keys = KeyBank.merge(c.settings.keys, "pc:$dev", pubs, p.now())
        // Each key file is also registered under its own path.
        for (k in pcKeys) keys = KeyBank.add(keys, "pc:$dev:${tilde(k.path)}", listOf(k.pub), p.now(),
            mapOf(k.pub.fp to k.passphrase))
        c.updateSettings(c.settings.copy(keys = keys))
        pcScanned = true
    }

    private fun tilde(path: String): String {
        val h = p.local.home()
        // With home at /home/u, "/home/u/.ssh/id_ed25519" becomes "~/.ssh/id_ed25519"; paths
        // outside home stay as they are.
        return if (path.startsWith("$h/")) "~/" + path.removePrefix("$h/") else path
    }

    fun log(line: String) {
        // Each line is stamped with p.now(), and only the last 200 lines are kept.
        c.updateSettings(c.settings.copy(vpnLog = (c.settings.vpnLog + "${p.now()} $line").takeLast(200)))
    }

}
