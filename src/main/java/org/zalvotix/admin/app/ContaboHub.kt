package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.contabo.ContaboApi
import org.zalvotix.admin.contabo.ContaboKeys
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.ContaboProvider
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.RemoteServer

/** Everything Contabo: its server list, its API, and how to turn a row back into a server. */
class ContaboHub(private val c: Controller) : HostHub {
    override val id = ID

    override val remote = mutableStateMapOf<String, RemoteServer>()
    override var remoteList by mutableStateOf<List<RemoteServer>>(emptyList())
    override var remoteBusy by mutableStateOf(false)
    override var remoteError by mutableStateOf<String?>(null)

    // The last API built, with the stored entry it was built from; rebuilt when that entry changes.
    private var cached: Pair<Map<String, String>, ContaboApi>? = null

    override val provider: HostingProvider by lazy {
        // The API is looked up on every call, so the provider sees key changes and gets null while
        // not connected.
        ContaboProvider(c.p) { if (connected) api() else null }
    }

    /** The four API keys from the stored provider entry, or null if any of them is missing or blank. */
    private fun keysOf(stored: Map<String, String>): ContaboKeys? {
        val cid = stored["clientId"]
        val cs = stored["clientSecret"]
        val u = stored["apiUser"]
        val p = stored["apiPassword"]
        if (cid.isNullOrBlank() || cs.isNullOrBlank() || u.isNullOrBlank() || p.isNullOrBlank()) return null
        return ContaboKeys(cid, cs, u, p)
    }

    /** The Contabo API built from the stored keys, reused while those keys stay the same. */
    fun api(): ContaboApi? {
        @Suppress("UNUSED_VARIABLE") val revRead = c.secretsRev   // read so a change to the secrets is picked up
        if (!c.companyKeys.ready) return null
        val stored = c.providers.stored(ID) ?: return null
        // Maps compare by content, so an unchanged entry reuses the built API. An entry lacking
        // keys is never cached.
        cached?.let { if (it.first == stored) return it.second }
        val keys = keysOf(stored) ?: return null
        return ContaboApi.at(
            c.p.http,
            keys,
            c.p.now,
            c.providers.bases[ID],
        ).also {
            cached = stored to it
        }
    }

    override val connected: Boolean
        get() {
            @Suppress("UNUSED_VARIABLE") val revRead = c.secretsRev
            // A failed, switched-off or still locked connection does not count as connected.
            return ID in c.providers.connectedIds &&
                c.providers.stored(ID) != null &&
                c.providers.state(ID).conn.let { it != ConnState.FAILED && it != ConnState.OFF && it != ConnState.LOCKED }
        }

    override fun loadRemote() {
        // Only one listing runs at a time. remoteBusy is cleared in finally, whatever the outcome.
        if (remoteBusy) return
        remoteBusy = true
        remoteError = null
        c.scope.launch {
            try {
                val list = withContext(c.p.io) { provider.servers() }
                remoteList = list
                // The map is cleared before refilling, so servers no longer listed drop out.
                remote.clear(); list.forEach { remote[it.id] = it }
            } catch (f: HostFailure) {
                // A code of zero or less is shown as "no answer".
                remoteError = "Contabo would not list the servers (${if (f.code > 0) f.code else "no answer"})."
            } catch (e: Exception) {
                remoteError = "Couldn't reach Contabo."
            } finally { remoteBusy = false }
        }
    }

    override fun loadOne(s: Server) {
        // A server without a service name has no Contabo id to refresh.
        val our = s.provider.serviceName ?: return
        c.scope.launch {
            try {
                val list = withContext(c.p.io) { provider.servers() }
                // A server missing from the list keeps its old entry.
                list.find { it.id == our }?.let { remote[our] = it }
            } catch (_: Exception) { /* a failed refresh leaves the entry as it was */ }
        }
    }

    override fun linked(r: RemoteServer): Server? {
        // Match on the stored Contabo id first, then fall back to the IP only when it is not
        // blank.
        val byId = c.servers.find { it.provider.type == ProviderType.CONTABO && it.provider.serviceName == r.id }
        if (byId != null) return byId
        return if (r.ip.isNullOrBlank()) null else c.servers.find { it.host == r.ip }
    }

    /**
     * Never null, so any listed server can be adopted under this id.
     */
    override fun providerOf(r: RemoteServer): Provider? = Provider(ProviderType.CONTABO, ID, serviceName = r.id)

    companion object { const val ID = "contabo" }
}
