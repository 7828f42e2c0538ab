/*
 * Connects the admin app to Njalla: it builds an API client from stored credentials, passes it to
 * the provider only while the connection is usable, and keeps the remote server list in Compose
 * state. loadRemote replaces both the list and the id-keyed map; loadOne refreshes a single map
 * entry. linked matches remote servers to local Server records, and providerOf builds the matching
 * Provider.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.njalla.NjallaApi
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.NjallaProvider
import org.zalvotix.admin.provider.RemoteServer

class NjallaHub(private val c: Controller) : HostHub {

    override val id = ID

    /**
     * The provider asks this lambda for a client on each use, so it gets null whenever connected
     * is false.
     */
    override val provider: HostingProvider by lazy { NjallaProvider(c.p) { if (connected) api() else null } }
    override val remote = mutableStateMapOf<String, RemoteServer>()
    override var remoteList by mutableStateOf<List<RemoteServer>>(emptyList())
    override var remoteBusy by mutableStateOf(false)
    override var remoteError by mutableStateOf<String?>(null)

    override val connected: Boolean
        get() {
            c.secretsRev
            return id in c.providers.connectedIds && c.providers.stored(id) != null &&
                    c.providers.state(id).conn.let {
                        it != ConnState.FAILED && it != ConnState.OFF && it != ConnState.LOCKED
                    }
        }

    // One client per set of stored credentials, rebuilt when they change;
    // none is built without a non-blank token.
    private var cached: Pair<Map<String, String>, NjallaApi>? = null
    fun api(): NjallaApi? {
        c.secretsRev
        // No client is built, or reused from the cache, until company keys are ready.
        if (!c.companyKeys.ready) return null
        val creds = c.providers.stored(id) ?: return null
        cached?.let { if (it.first == creds) return it.second }
        val token = creds["token"]?.takeIf { it.isNotBlank() } ?: return null
        // Without a configured base for this id, the public Njalla API URL is used.
        val a = NjallaApi(c.p.http, token, c.providers.bases[id] ?: "https://njal.la/api/1/") { ms -> c.p.sleep(ms) }
        cached = creds to a
        return a
    }

    override fun loadRemote() {
        // A second call while a load runs is dropped; the finally block clears the flag even when
        // the load fails.
        if (remoteBusy) return
        remoteBusy = true; remoteError = null
        c.scope.launch {
            try {
                val list = withContext(c.p.io) { provider.servers() }
                remoteList = list
                remote.clear(); list.forEach { remote[it.id] = it }
            } catch (f: HostFailure) {
                // A code of zero or below shows as "no answer", so 403 gives "(403)" and 0 gives
                // "(no answer)".
                remoteError = "Njalla would not list the servers (${f.code.takeIf { it > 0 } ?: "no answer"})."
            } catch (_: Exception) { remoteError = "Couldn't reach Njalla." }
            finally { remoteBusy = false }
        }
    }

    /**
     * A server with no serviceName is skipped; otherwise the whole list is fetched, only the
     * matching entry is replaced, and failures leave the old entry.
     */
    override fun loadOne(s: Server) {
        val filter = s.provider.serviceName ?: return
        c.scope.launch {
            try {
                val list = withContext(c.p.io) { provider.servers() }
                list.firstOrNull { it.id == filter }?.let { remote[filter] = it }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * A NJALLA serviceName match wins; otherwise a non-blank remote IP equal to the host is used.
     */
    override fun linked(r: RemoteServer): Server? =
        c.servers.firstOrNull { it.provider.type == ProviderType.NJALLA && it.provider.serviceName == r.id }
            ?: c.servers.firstOrNull { !r.ip.isNullOrBlank() && it.host == r.ip }

    override fun providerOf(r: RemoteServer) =
        Provider(ProviderType.NJALLA, id, r.id)

    companion object { const val ID = "njalla" }
}
