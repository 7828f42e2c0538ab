package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.SshWho

/**
 * Watches LibreVault's record of each server's secrets. [refresh] turns changes made outside the
 * app into a short line for the server's card. A change from [Brand.name] itself is not reported:
 * the app wrote it.
 *
 * Only a change to the sign-in key goes further: [keyChanged] checks that the key LibreVault now
 * keeps logs in on its own and only then uses it. If it does not, the one written down is kept.
 */
class VaultChangesHub(private val c: Controller) {

    /** The server id to the short line for its card. */
    val lines: SnapshotStateMap<String, VaultChangeLine> = mutableStateMapOf()

    private val p get() = c.p

    /** How far back a change still gets a line, in milliseconds (three days). */
    var showMs: Long = 3L * 24 * 60 * 60 * 1000

    /** Reads LibreVault's change records for [servers] and updates [lines]. */
    suspend fun refresh(
        servers: List<Server> = c.servers.toList().filter { it.paired?.isMember != true },
    ) {
        // Without LibreVault-backed secrets there is nothing to read, and the lines stay as they
        // are.
        val vs = p.serverSecrets as? LibreVaultSecrets ?: return
        val now = p.now()
        // Each server is read on its own, so one failed read gives null for that server alone and
        // the others still update.
        val got = withContext(p.io) { servers.associate { it.id to runCatching { vs.changes(it.id) }.getOrNull() } }
        withContext(p.uiDispatcher) {
            for ((id, list) in got) {
                if (list == null) continue // could not be read; keep the line as it is
                val line = lineFor(list, now, showMs)
                // No qualifying change in the window clears the card's line.
                if (line == null) { lines.remove(id); continue }
                lines[id] = line
            }
        }
    }

    /** The record changed. On the first call only the lines are refreshed. After that, a change
     *  means what the app held is dropped (the secrets revision moves on) and each server's
     *  sign-in key is checked before the lines are refreshed. */
    fun onChanged(first: Boolean) {
        c.scope.launch {
            val servers = withContext(p.uiDispatcher) { c.servers.toList().filter { it.paired?.isMember != true } }
            if (!first) {
                p.log("librevault: a server's secrets changed in LibreVault; what the app held is dropped and read again")
                // The revision moves on before the key checks, so what the app held is read again.
                withContext(p.uiDispatcher) { c.secretsRev++ }
                for (server in servers) {
                    runCatching { keyChanged(server) }.onFailure { e ->
                        // One box this could not read does not take the rest of the batch with it.
                        p.log("keys: ${server.name}: the changed key could not be checked (${e::class.simpleName})")
                    }
                }
            }
            refresh(servers)
        }
    }

    /** Switches to the sign-in key LibreVault now holds for the server when it differs from the
     *  one written down and logs in on its own. Returns whether the app switched.
     *
     *  The server is looked up again in the live list, since it may have changed since [s0]
     *  was taken. */
    suspend fun keyChanged(s0: Server): Boolean {
        val s = c.servers.firstOrNull { it.id == s0.id } ?: s0
        if (s.keyFp.isNullOrBlank() || !c.hasSsh(s)) return false
        // Nothing to compare with while the app holds no key for it.
        val intake = withContext(p.io) { c.keys.item(s) } ?: return false
        val held = c.keyRec.heldFp(intake)
        // A blank fingerprint, or the one already written down, needs no switch.
        if (held.isBlank() || held == s.keyFp) return false
        val proved = withContext(p.io) {
            // Proved if the stored key loads and logs in alone, or if the bank proves the held key.
            runCatching {
                // This reads as (load and worksAlone) or proves. A throw from any of these counts
                // as not proved, and the bank is not tried.
                c.keys.load(s) && c.keys.worksAlone(s) ||
                    c.bank.proves(s, SshWho.Pem(intake.secret))
            }.getOrDefault(false)
        }
        if (!proved) {
            // Fingerprints are cut to 20 characters in the log.
            p.log("keys: ${s.name}: LibreVault holds a new sign-in key (${held.take(20)}) that does not log in alone yet; the one written down (${s.keyFp?.take(20)}) is kept")
            return false
        }
        // Write the new fingerprint down and have the checks run again.
        withContext(p.uiDispatcher) { c.enroll.setServerKeyFp(s.id, held); c.wakeChecks = true }
        p.log("keys: ${s.name}: the sign-in key was changed in LibreVault (${held.take(20)}); it logs in alone, so the app uses it from now on")
        return true
    }

    companion object {
        /** The line for a server's card from its LibreVault change records: the newest change
         *  made outside the app within [showMs] of [now], with every such change listed in the
         *  details; null when there is none. */

        fun lineFor(changes: List<org.zalvotix.admin.vpn.VaultChange>, now: Long, showMs: Long = 3L*24*60*60*1000): VaultChangeLine? {
            // Only disk, root and key changes count, and any record whose "by" is "app" is left
            // out, since the app made it.
            val outside = changes.filter { it.by != "app" && it.kind in setOf("disk", "root", "key") }
                .mapNotNull { ch -> millis(ch.at)?.let { ch to it } }
                .filter { (now - it.second) in 0..showMs }
            // When two records share the newest time, the first in the list is used.
            val (ch, _) = outside.maxByOrNull { it.second } ?: return null
            val who = if (ch.by == "tool") "by another tool" else "outside ${org.zalvotix.admin.brand.Brand.name}"
            val others = outside.size - 1
            val short = "${what(ch.kind)} was changed $who. ${org.zalvotix.admin.brand.Brand.name} uses the new one." +
                if (others > 0) " ($others more)" else ""
            val detail = outside.sortedByDescending { it.second }.joinToString("\n") { (o, t) ->
                val src = if (o.by == "tool" && o.who.isNotBlank()) " with the librevault command, from ${o.who.take(60)}"
                          else if (o.by == "tool") " with the librevault command" else " in LibreVault or on another device"
                "${what(o.kind)}: changed ${ago(now - t)}$src."
            }
            return VaultChangeLine(short, detail)
        }

        private fun what(kind: String) = when (kind) { "disk" -> "The disk password"; "root" -> "The root password"; else -> "The sign-in key" }

        /** Ago in the card's own words. */
        private fun ago(ms: Long): String {
            val m = ms / 60_000
            // Worked example: 90 min shows "1 h ago"; hours run up to "47 h ago", and 3000 min
            // shows "2 days ago".
            return when { m < 1 -> "just now"; m < 60 -> "$m min ago"; m < 2880 -> "${m / 60} h ago"; else -> "${m / 1440} days ago" }
        }
        /** The record's timestamp in epoch milliseconds, offset-aware; null on a format this
         *  cannot read. */
        fun millis(iso: String): Long? = runCatching {
            // A timestamp without an offset does not parse, so its record gets null and is
            // skipped.
            java.time.OffsetDateTime.parse(iso.trim()).toInstant().toEpochMilli()
        }.getOrNull()
    }
}
