package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.domains.ChangeLog
import org.zalvotix.admin.domains.HostZone
import org.zalvotix.admin.domains.Plan
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.domains.ZoneBackup
import org.zalvotix.admin.model.ManagedDomain

// Holds the state of the domain list and zone pages, and the helpers that add, remove and
// edit managed domains.
class DomainsHub(private val controller: Controller) {

    /** Live facts per domain, keyed by domain name. */
    private val live = mutableStateMapOf<String, LiveFacts>()

    /**
     * Converts a proleptic Gregorian date to days since 1970-01-01. Years start in March so a leap
     * day falls last, e.g. 1970-01-01 counts as year 1969, doy 306, era 4, and gives 0.
     */
    private fun epochDay(y0: Int, m: Int, d: Int): Long {
        val y = if (m <= 2) y0 - 1 else y0
        // Subtracting 399 before dividing makes the era round down for negative years.
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400
        val doy = (153 * (m + (if (m > 2) -3 else 9)) + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era.toLong() * 146097 + doe - 719468
    }

    /** Whole days from now until an ISO date (negative means past, null when it cannot be parsed). */
    fun daysUntil(iso: String): Int? {
        // Only the first ten characters are read, so a time part after the date is ignored.
        val parts = iso.take(10).split('-').mapNotNull { it.toIntOrNull() }
        if (parts.size != 3) return null
        val day = epochDay(parts[0], parts[1], parts[2])
        // Counts whole UTC days, since now() is divided down to its day.
        return (day - controller.p.now() / 86_400_000L).toInt()
    }

    // --- Manually managed domains -----------------------------------------------------------

    var addText by mutableStateOf("")
    var addMessage by mutableStateOf("")

    fun addManual(forServer: String? = null) {
        // A trailing dot and case are dropped so that "Example.org." matches a stored
        // "example.org".
        val name = addText.trim().lowercase().trimEnd('.')
        if (!Zone.validDomain(name)) { addMessage = "That is not a domain name. It looks like example.org."; return }
        if (controller.settings.domains.any { it.name == name }) { addMessage = "$name is already in the list."; return }
        controller.updateSettings(
            controller.settings.copy(
                domains = controller.settings.domains + ManagedDomain(name),
                domainServers = if (forServer != null) controller.settings.domainServers + (name to forServer) else controller.settings.domainServers
            )
        )
        addText = ""; addMessage = ""
        refreshLive(false)
        controller.say("$name added.")
    }

    fun removeManual(d: String) {
        val s = controller.settings
        // The domain's server mapping is dropped along with the entry.
        controller.updateSettings(
            s.copy(domains = s.domains.filterNot { it.name == d }, domainServers = controller.settings.domainServers - d)
        )
        live.remove(d)
    }

    fun setMail(d: String, on: Boolean) {
        val current = managed(d) ?: ManagedDomain(d)
        val s = controller.settings
        controller.updateSettings(
            s.copy(domains = s.domains.filterNot { it.name == d } + current.copy(mailEnabled = on))
        )
    }

    fun setMailServer(d: String, serverId: String?) {
        val current = managed(d) ?: ManagedDomain(d)
        val s = controller.settings
        controller.updateSettings(
            s.copy(domains = s.domains.filterNot { it.name == d } + current.copy(mailServerId = serverId))
        )
    }

    // --- DNS zone state ---------------------------------------------------------------------

    var current by mutableStateOf<String?>(null)
    var zone by mutableStateOf<HostZone?>(null)
    var zoneBusy by mutableStateOf(false)
    var zoneError by mutableStateOf("")

    /** When the loaded zone was fetched. */
    var zoneAt by mutableStateOf(0L)

    val backups = mutableStateListOf<ZoneBackup>()
    val changeLog = mutableStateListOf<ChangeLog>()

    var plan by mutableStateOf<Plan?>(null)
    var planTitle by mutableStateOf("")
    var planNotes by mutableStateOf<List<String>>(emptyList())
    var applyPhase by mutableStateOf<ApplyPhase>(ApplyPhase.values().first())

}
