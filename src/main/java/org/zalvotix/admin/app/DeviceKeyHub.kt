package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import org.zalvotix.admin.bank.DeviceKeys
import org.zalvotix.admin.bank.KnownDevice
import org.zalvotix.admin.model.Server

/** Where the user's known device keys come from, and how they're read off a server. Reads
 *  ZalvoTix's own device registry through `app devices --json`; a Backup node is skipped.
 *  `known()` folds this device plus every server's keys into a fingerprint→device dictionary.
 *
 *  An empty read only replaces nothing: a server's stored list is only set to empty when
 *  nothing was stored for it yet. */
class DeviceKeyHub(private val c: Controller) {

    /**
     * Keyed by server id; a Compose state map, so UI reading it updates on change.
     */
    private val devicesByServer = mutableStateMapOf<String, List<KnownDevice>>()

    /** Read a server's device registry from ZalvoTix's own UI. No-op for a Backup node. */
    suspend fun read(s: Server) {
        // A Backup node has no ZalvoTix UI.
        if (c.backupServers.isBackupServer(s)) return
        // A throw or a null result counts as a failed read and keeps the stored list.
        val r = runCatching { c.health.lp(s, *arrayOf("app", "devices", "--json"), timeoutSec = 30) }.getOrNull() ?: return
        // Only overwrite on a successful run.
        if (r.exit != 0) return
        val list = DeviceKeys.parseZalvoTix(r.out, s.paired?.person)
        // An empty list only counts when this server has no stored read yet.
        if (list.isNotEmpty() || devicesByServer[s.id] == null) devicesByServer[s.id] = list
    }

    /** Drop a removed server's stored read. */
    fun forget(id: String) { devicesByServer.remove(id) }

    /** The fingerprint → device dictionary: this device's enrolled keys, every server's read
     *  devices, and the keys carried in each server's backup document. */
    fun known(): Map<String, KnownDevice> {
        // Precedence comes from write order: enrolled keys, then server reads, then backup
        // documents.
        val out = mutableMapOf<String, KnownDevice>()
        for (d in c.settings.enrolled) {
            // Enrolled keys are written unconditionally, so they win over any read for the same
            // fingerprint.
            if (d.sshFp.isNotBlank()) out[d.sshFp] = KnownDevice(d.sshFp, d.name, "You (Owner)", true, "app")
        }
        // putIfAbsent keeps the first key seen, so a server read beats a backup-document copy.
        for (list in devicesByServer.values) for (k in list) out.putIfAbsent(k.fp, k)
        for (s in c.servers) {
            val doc = c.backupServers.doc(s) ?: continue
            for (k in DeviceKeys.fromBackup(doc)) out.putIfAbsent(k.fp, k)
        }
        return out
    }

    /**
     * Rebuilds the whole dictionary on every lookup.
     */
    fun of(fp: String): KnownDevice? = known()[fp]
}
