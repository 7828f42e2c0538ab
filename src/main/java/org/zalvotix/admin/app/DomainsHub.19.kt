package org.zalvotix.admin.app

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.DnsHost
import org.zalvotix.admin.domains.DnsStore
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode
import org.zalvotix.admin.domains.HostZone
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.ZoneBackup

@StabilityInferred(parameters = 0)
class DomainsHub(internal val c: Controller) {
    private val store = DnsStore(c.p)
    private val backups: SnapshotStateList<ZoneBackup> = mutableStateListOf()
    val moves: SnapshotStateMap<String, DnsMoveState> = mutableStateMapOf()

    /**
     * Records to carry along with a domain's old records when its DNS is moved,
     * added only where the old list has nothing under the same key.
     */
    private val extras = HashMap<String, List<RRset>>()

    /**
     * Domains whose records could not be verified as copied to the new company.
     * Their name servers must not be switched to it.
     */
    private val copyUnverified = HashSet<String>()

    private val planWork = HashSet<String>()

    /**
     * Switches a domain to the new company's name servers at Namecheap, over its
     * API.
     */
    fun setAtNamecheap(d: String) {
        val m = moves[d] ?: return
        val nc = host("namecheap") as? NamecheapHost ?: return
        // A non-empty busy acts as a lock, so repeated taps start only one request.
        if (m.nameservers.isEmpty() || m.registrarDone || m.busy.isNotEmpty()) return
        // fail clears busy again, so the refusal below does not leave the domain locked.
        moves[d] = m.copy(busy = "Setting the name servers at Namecheap…", message = "")
        // Switching before all records are copied would leave some of them behind.
        if (d in copyUnverified) {
            fail(d, "The records were not all copied to the new company, so " +
                "the name servers were not changed.")
            return
        }
        c.scope.launch {
            try {
                withContext(c.p.io) { setNameServersAtNamecheap(nc, d, this@DomainsHub, m) }
            } catch (e: DnsException) {
                fail(d, e.message ?: "Namecheap would not change them.")
                return@launch
            } catch (e: Exception) {
                fail(d, "Couldn't reach Namecheap.")
                return@launch
            }
            // Reads the current state again, so changes made while the call ran are kept.
            moves[d] = (moves[d] ?: m).copy(
                registrarDone = true, busy = "",
                message = "Done at Namecheap. The change reaches everyone within a few hours.")
        }
    }

    private fun fail(d: String, why: String) {
        // Does nothing once the domain has no move state.
        val m = moves[d] ?: return
        moves[d] = m.copy(message = why +
            " Namecheap's API works only once API access is on in your account and " +
            "this computer's address is on its allowed list. Otherwise, set the name " +
            "servers by hand with the steps below.", busy = "")

    }

    /**
     * Puts back the name servers that were in use before the move by restoring the
     * latest saved Namecheap backup that recorded them.
     */
    fun undoAtNamecheap(d: String) {
        val m = moves[d] ?: return
        val nc = host("namecheap") as? NamecheapHost ?: return
        if (m.busy.isNotEmpty()) return
        // The most recent Namecheap backup that carries the old name server setting.
        val backup = store.backups(d)
            .filter { it.host == "namecheap" && it.extras.containsKey("nsUsingOurDns") }
            .maxByOrNull { it.at }
        if (backup == null) {
            fail(d, "No saved copy of the old name servers was found.")
            return
        }
        moves[d] = m.copy(busy = "Putting the old name servers back at Namecheap…", message = "")
        c.scope.launch {
            restoreOldNameServers(backup, this@DomainsHub, d, m, nc)
        }
    }

    /**
     * Copies the records the destination can hold, then reads the destination back
     * to check that each copied record and its values are really there.
     */
    fun copyRecordsShared(d: String, to: DnsEngine, all: List<RRset>, reason: String): CopyResult {
        val sup = all.filter { to.host.supports(it.type) }
        val dropped = all.filter { !to.host.supports(it.type) }.map { it.type }.distinct()
        // An empty list counts as verified, with nothing copied or dropped.
        if (all.isEmpty()) {
            return CopyResult(0, 0, emptyList(), true, null)
        }
        // If every type is unsupported, the result is unverified, so switching stays blocked.
        if (sup.isEmpty()) {
            return CopyResult(all.size, 0, dropped, false, "none of the record types can be held there")
        }
        return try {
            val there = to.host.read(d).rrsets.associateBy { it.key }
            // Keys already at the destination are SET (replaced) and the rest are ADDed. The last
            // argument records which case applied.
            val edits = sup.map { r ->
                Edit(r.name, r.type,
                    if (there.containsKey(r.key)) EditMode.SET else EditMode.ADD,
                    r.ttl, r.values, there.containsKey(r.key))
            }
            val plan = to.preview(d, edits)
            // Any blocker stops the whole copy before anything is applied. Only the first blocker
            // is reported.
            if (plan.blockers.isNotEmpty()) {
                return CopyResult(all.size, 0, dropped, false, plan.blockers.first())
            }
            // Even with no changes, the destination is read back below, so records already in
            // place still verify.
            if (plan.changes.isNotEmpty()) {
                to.apply(d, plan, reason)
            }
            val now = to.host.read(d).rrsets
            // A record is present only if its key exists and every one of its values matches after
            // copyRecordsNorm. Extra values at the destination are allowed.
            val missing = sup.filter { r ->
                now.none { n ->
                    n.key == r.key && r.values.all { v ->
                        n.values.any { copyRecordsNorm(it) == copyRecordsNorm(v) }
                    }
                }
            }
            // At most three names are listed. With 5 missing, the text is "5 did not appear: "
            // followed by three of them.
            CopyResult(all.size, sup.size - missing.size, dropped, missing.isEmpty(),
                if (missing.isEmpty()) null
                else missing.size.toString() + " did not appear: " +
                    missing.take(3).joinToString(", ") { "${it.type} ${it.name}" })
        } catch (e: Exception) {
            CopyResult(all.size, 0, dropped, false, e.message ?: "an error")
        }
    }

    private fun copyZone(d: String, fromId: String?, toId: String): String {
        // Each copy attempt starts with this domain cleared, and every path below that fails to
        // verify adds it back, so only the latest attempt decides whether switching is blocked.
        copyUnverified.remove(d)
        // "public" and null both mean there is no host to read. null starts from an empty list,
        // and "public" uses publicRecords(d).
        val from: DnsHost? = if (fromId != null && fromId != "public") {
            host(fromId) ?: run {
                copyUnverified.add(d)
                return " Your old records could not be read, so none were copied. Do not switch the name servers yet."
            }
        } else {
            null
        }
        val to = engineFor(d) ?: return ""
        return try {
            val old = when {
                fromId == null -> HostZone(emptyList())
                from == null -> HostZone(publicRecords(d))
                else -> from.read(d)
            }
            val added = extras[d] ?: emptyList()
            // A backup is saved only when there was a source, even if that source's list is empty.
            if (fromId != null) {
                store.saveBackup(ZoneBackup(d, fromId, c.p.now(),
                    "Before moving the DNS to " + c.providers.displayName(toId),
                    old.rrsets, old.readOnly, old.extras))
            }
            // Added records fill in only keys the old list does not already have.
            val all = old.rrsets + added.filter { a -> old.rrsets.none { it.key == a.key } }
            val r = copyRecordsShared(d, to, all,
                "Copied from " + (if (fromId == null) "your list" else c.providers.displayName(fromId)))
            if (!r.verified) {
                copyUnverified.add(d)
            }
            " " + (if (fromId != null) "The old list is saved in a backup. " else "") + r.sentence(r.verified) +
                (if (r.verified) "" else " Do not switch the name servers until the records are in place.")
        } catch (e: Exception) {
            copyUnverified.add(d)
            " Your old records were not copied (" + (e.message ?: "an error") + ")." +
                (if (fromId != null) " The backup is on this device." else "") +
                " Do not switch the name servers until they are."
        }
    }

    fun planBusy(d: String): Boolean = d in planWork
}
