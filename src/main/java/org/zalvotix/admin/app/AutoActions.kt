package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretsStatus

/**
 * Setup fixes for a server. Each returns null when done, or a message saying
 * why it could not finish.
 */
open class AutoActions(private val c: Controller) {

    open suspend fun loginWorks(s: Server): Boolean = withContext(c.p.io) {
        // Without a device public key the check fails without asking the server.
        val who = c.enroll.deviceWhoPublic()
        who != null && c.enroll.proves(s, who)
    }

    open suspend fun login(s: Server): String? {
        if (!loginWorks(s)) {
            (if (s.paired != null) c.pair.addPhoneKey(s)
             else c.enroll.addDeviceKeyOverLogin(s))?.let { return it }
            var tries = 0
            // Polls up to three more times, one second apart, because the new key may not be
            // accepted at once; the final check below decides.
            while (!loginWorks(s) && tries < 3) { c.p.sleep(1000); tries += 1 }
            if (!loginWorks(s)) return "${s.name} didn't accept this device's key yet."
        }
        // Re-reads the server from the list, since adding a key may have updated it; falls back to
        // s when the id is missing.
        val fresh = c.servers.find { it.id == s.id } ?: s
        // An unreadable key still counts as kept: wait for it rather than
        // minting another.
        if (c.secrets.status == SecretsStatus.NOT_INSTALLED) return null
        return when (c.enroll.keptKey(fresh)) {
            EnrollHub.KeptKey.HELD -> null
            EnrollHub.KeptKey.UNREADABLE -> c.enroll.waitingForKey()
            EnrollHub.KeptKey.NONE ->
                c.enroll.ensureServerKey(fresh, force = true, byTap = true)
        }
    }

    // A key that is already held needs nothing minted.
    open suspend fun spareKey(s: Server): String? {
        val fresh = c.servers.find { it.id == s.id } ?: s
        return when (c.enroll.keptKey(fresh)) {
            EnrollHub.KeptKey.HELD -> null
            EnrollHub.KeptKey.UNREADABLE -> c.enroll.waitingForKey()
            EnrollHub.KeptKey.NONE ->
                c.enroll.ensureServerKey(fresh, force = true, byTap = true)
        }
    }

    // Runs the check so the app list gets read; a failed check is ignored.
    open suspend fun learnApps(s: Server) {
        runCatching { c.checkAwait(s) }
    }

    open suspend fun libreVault(s: Server): String? {
        c.installAppQuiet(s, "librevault")?.let { return it }
        // A failed probe is ignored; only a failed install stops this.
        runCatching { withContext(c.p.io) { c.pair.probe(s) } }
        learnApps(s)
        return null
    }

    open suspend fun standby(s: Server): String? = c.vaultCopy.keepAll(s)

    /** An online backup server reachable over SSH for [s] to join, or null
     * when [s] needs none or none is available. */
    internal fun backupToJoin(s: Server): Server? {
        if (c.backupServers.isBackupServer(s) ||
            c.backupServers.sourceFor(s) != null) return null
        if (s.paired?.remoteBackup == true) return null
        // Basic-plan servers are not offered a backup to join.
        if (c.caps.of(s)?.basic == true) return null
        // Takes the first backup server that has SSH, is online and has docs loaded; list order
        // decides the pick.
        return c.backupServers.backupServers().firstOrNull {
            c.hasSsh(it) && c.reach[it.id] == Reach.ONLINE
                && c.backupServers.docs[it.id] != null
        }
    }

    open suspend fun joinBackup(s: Server): String? {
        val target = backupToJoin(s) ?: return null
        return c.offsite.pair(s, target)
    }

    open suspend fun root(s: Server): String? {
        c.pair.loadAppPeople(s)
        val you = c.pair.appPeople[s.id]?.find { it.username == s.paired?.person }
            ?: return "${s.name} didn't list your account."
        // Root login is turned on only for a non-primary account that lacks it.
        if (!you.primary && !you.rootLogin) {
            return c.pair.setRootLogin(s, you.id, true)
        }
        return null
    }

    open suspend fun unlock(s: Server): String? {
        // An unpaired backup server gets the unlock key installed directly.
        if (s.paired == null && c.backupServers.isBackupServer(s)) {
            return c.backupServers.installUnlockKey(s)
        }
        // While an unlock is pending, no further phone key is added.
        if (s.id !in c.pair.unlockPending) {
            c.pair.addPhoneKey(s)?.let { return it }
        }
        // Checked again because addPhoneKey runs in between; if an unlock is now pending, control
        // falls through to awaitUnlock.
        if (s.id !in c.pair.unlockPending) {
            val fresh = c.servers.find { it.id == s.id } ?: s
            return if (c.unlockKeyHeld(fresh)) null
                else c.pair.unlockFailed[s.id] ?: "${s.name} didn't add the unlock key."
        }
        return c.pair.awaitUnlock(s)
    }
}
