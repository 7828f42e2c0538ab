package org.zalvotix.admin.app

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.provider.ProviderCatalogue

@StabilityInferred(parameters = 0)
class DomainsHub(internal val controller: Controller) {
    private var lastTryAt: Long = 0L
    val linking: SnapshotStateMap<String, String> = mutableStateMapOf()

    private val publicIpState = mutableStateOf<String?>(null)
    var publicIp: String?
        get() = publicIpState.value
        set(value) { publicIpState.value = value }

    private var ipBusy = false

    suspend fun findIp(): String? {
        // A call made while a lookup is running gets the cached address instead of starting a
        // second request.
        if (ipBusy) return publicIp
        ipBusy = true
        try {
            val found = withContext(controller.p.io) {
                runCatching {
                    controller.p.http.request("GET", "https://api.ipify.org", emptyMap(), "")
                        .body.trim()
                }.getOrDefault("")
            }
            // A failed request becomes "", so an error or a non-address body leaves the previous
            // publicIp in place.
            if (LinkRules.isAddress(found)) publicIp = found.trim()
        } finally {
            ipBusy = false
        }
        return publicIp
    }

    private val inventoryErrors = mutableStateMapOf<String, String>()
    private val addressRefused = mutableStateMapOf<String, Boolean>()

    fun refusal(hostId: String): Refusal? {
        val why = inventoryErrors[hostId] ?: return null
        // Errors recorded for hosts that no longer exist are ignored.
        if (host(hostId) == null) return null
        return Refusal(hostId, controller.providers.displayName(hostId), why, addressRefused[hostId] == true)
    }

    fun refusalFor(companyId: String?, domain: String): Refusal? {
        val hostId = hostIds().firstOrNull { ProviderCatalogue.baseId(it) == companyId } ?: return null
        return if (canEdit(domain)) null else refusal(hostId)
    }

    fun refusals(): List<Refusal> =
        inventoryErrors.keys.toList().mapNotNull { refusal(it) }

    fun readAgain() {
        controller.scope.launch { findIp() }
        refresh(force = true)
    }

    fun onResume() {
        if (inventoryErrors.isEmpty()) return
        // Rereads at most once per 60_000 ms (one minute) after the last try.
        if (controller.p.now() - lastTryAt < 60_000) return
        readAgain()
    }

    suspend fun watchNetwork() {
        if (inventoryErrors.isEmpty()) return
        val before = publicIp
        val fresh = findIp()
        // Refreshes only when a known address changes, so a first discovery from null does not
        // force a reread.
        if (fresh != null && before != null && fresh != before) refresh(force = true)
    }

    fun linkingLine(): String? = linking.values.firstOrNull()

    companion object
}
