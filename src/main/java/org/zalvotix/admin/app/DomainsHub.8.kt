package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.ChangeLog
import org.zalvotix.admin.domains.DkimKey
import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.DnsStore
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.Verification
import org.zalvotix.admin.domains.ZoneBackup

class DomainsHub(
    private val controller: Controller,
    private val store: DnsStore,
    private val backups: SnapshotStateList<ZoneBackup>,
    private val changeLog: SnapshotStateList<ChangeLog>,
) {
    private var planReason: String = ""
    var applyMessage by mutableStateOf("")
    var verification by mutableStateOf<List<Verification>>(emptyList())
    var form by mutableStateOf<RecordForm?>(null)
    var formError by mutableStateOf("")

    // Zone -> host id a domain's records are being moved to
    private val moveTarget = HashMap<String, String>()
    private val mailDkim = mutableStateListOf<DkimKey>()
    private var pendingMail: Triple<String, Boolean, String>? = null

    // The domain open in the view, the live zone read, and the current plan
    /** Open a domain's view; refreshes its live checks and reads its zone. */
    fun open(d: String) {
        // Every per-domain field is reset so nothing from the previously open domain shows
        // through.
        current = d
        zone = null
        zoneError = ""
        plan = null
        applyPhase = ApplyPhase.IDLE
        applyMessage = ""
        verification = emptyList()
        form = null
        mailMessage = ""
        mailDkim.clear()
        dkimMessage = ""
        checkRows = emptyList()
        checkMessage = ""
        ptrMessage = ""
        // Mail doesn't outlive a domain — every open starts blank, seeded from
        // the managed domain's own mail server, else the first server running ZalvoTix.
        val mail = managed(d)
        mailHost = "mail.$d"
        mailIp = ""
        mailServerId = mail?.mailServerId
            ?: controller.servers.firstOrNull { it.runsZalvoTix == true }?.id
        guessIp()
        controller.screen = Screen.DomainView(d)
        refreshLive(force = true)
        loadZone()
    }

    fun row(d: String): DomainRow? = rows().firstOrNull { it.name == d }

    /** The zone a domain's records live in (its managed zone, or the lowercased domain itself). */
    fun zoneOf(d: String): String = managed(d)?.zone ?: d.lowercase()

    /** A record's display name relative to its zone (`@` for the apex, else the subdomain). */
    fun inZone(d: String, name: String): String {
        val z = zoneOf(d)
        // The domain is the zone itself, so the name is already relative.
        if (z == d.lowercase()) return name
        val sub = d.lowercase().removeSuffix(".$z")
        return if (name == "@" || name.isEmpty()) sub else "$name.$sub"
    }

    private fun engine(d0: String): DnsEngine? {
        val d = zoneOf(d0) // records live in the zone, not the domain
        // A pending move wins over the zone's edit host, which wins over the managed DNS provider.
        // All three are looked up by zone, not by the domain name.
        val id = moveTarget[d]
            ?: row(d)?.editHost
            ?: managed(d)?.dnsProvider
            ?: return null
        val h = host(id) ?: return null
        return DnsEngine(h, store, lookup, controller.p.now)
    }

    /** An engine for a name, resolved to its zone first. */
    fun engineFor(d: String): DnsEngine? = engine(d)

    /** Whether this domain's records can be edited: its zone's row names an edit host that is set up. */
    fun canEdit(d0: String): Boolean {
        // The zone's row decides, so a subdomain is editable exactly when its zone is.
        val row = row(zoneOf(d0))
        val id = row?.editHost ?: return false
        return host(id) != null
    }

    /** The name of the host we'd edit on (for display), or null when none is set up. */
    fun hostName(d: String): String? =
        row(d)?.editHost?.let { controller.providers.displayName(it) }

    /** Load (or reload) the zone behind the open domain. */
    fun loadZone() {
        val d = current ?: return
        val e = engine(d)
        refreshBackups(d)
        // Having no host set up is not an error: the view shows no zone and no message. Backups
        // and the log are still loaded.
        if (e == null) { zoneError = ""; zone = null; return }
        zoneBusy = true
        zoneError = ""
        controller.scope.launch {
            try {
                zone = withContext(controller.p.io) { e.zone(d) }
                zoneAt = controller.p.now()
            } catch (x: DnsException) {
                zoneError = x.message ?: "Couldn't read the records."
            } catch (x: Exception) {
                zoneError = "Couldn't reach ${e.host.name}."
            } finally { zoneBusy = false }
        }
    }

    private fun refreshBackups(d: String) {
        // The lists are held by the caller, so they are refilled in place rather than replaced.
        backups.clear(); backups.addAll(store.backups(d))
        changeLog.clear(); changeLog.addAll(store.log(d))
    }

    /** Per-record ownership tag: "all" | "some" | null (unmanaged). */
    fun ownership(d: String, s: RRset): String? {
        val own = store.own(d).firstOrNull { it.key == s.key } ?: return null
        // Only owned values still present in the live set count. Owned values that were removed
        // elsewhere are ignored.
        val mine = own.values.filter { s.values.contains(it) }
        return when {
            mine.isEmpty() -> null
            mine.size == s.values.size -> "all"
            else -> "some"
        }
    }

    // Plans

    /** Build a plan for the given edits and keep it with its title, notes and reason. */
    fun preview(title: String, edits: List<Edit>, notes: List<String> = emptyList(), reason: String = title) {
        val d = current ?: return
        val e = engine(d) ?: return
        // A new preview discards the previous apply result and its verification.
        applyPhase = ApplyPhase.IDLE; applyMessage = ""; verification = emptyList()
        pendingMail = null
        controller.scope.launch {
            try {
                val made = withContext(controller.p.io) { e.previewEdits(d, edits) }
                // The user may have opened another domain while the plan was being built; a plan
                // for the old domain is dropped rather than shown over the new one.
                if (current != d) return@launch
                plan = made; planTitle = title; planReason = reason; planNotes = notes
            } catch (x: DnsException) {
                zoneError = x.message ?: "Couldn't read the records."
            } catch (x: Exception) {
                zoneError = "Couldn't reach ${e.host.name}."
            }
        }
    }

}
