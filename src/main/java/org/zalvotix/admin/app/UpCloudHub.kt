/*
 * Joins the UpCloud panel to the controller. api() builds an UpCloudApi from the stored token and
 * reuses it until the stored secret changes. The lazily built provider asks for that client only
 * while connected is true. loadRemote fetches the full server list off the main thread and
 * publishes it to remoteList and the remote map, and loadOne refetches the list to refresh one
 * entry.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.RemoteServer
import org.zalvotix.admin.provider.UpCloudProvider
import org.zalvotix.admin.upcloud.UpCloudApi

/** The UpCloud panel. Token-based: the API client is built from the stored token. */
class UpCloudHub(private val c: Controller) : HostHub {
  override val id = ID

  override val remote = mutableStateMapOf<String, RemoteServer>()
  override var remoteList by mutableStateOf<List<RemoteServer>>(emptyList())
  override var remoteBusy by mutableStateOf(false)
  override var remoteError by mutableStateOf<String?>(null)

  override val connected: Boolean get() {
    c.secretsRev
    // Connected needs the id listed as connected, a stored secret, and a state other than FAILED,
    // OFF or LOCKED.
    return c.providers.connectedIds.contains(ID) && c.providers.stored(ID) != null &&
      c.providers.state(ID).conn.let { it != ConnState.FAILED && it != ConnState.OFF && it != ConnState.LOCKED }
  }

  /** Rebuilt only when the stored credentials change. */
  private var cached: Pair<Map<String, String>, UpCloudApi>? = null
  fun api(): UpCloudApi? {
    c.secretsRev
    if (!c.companyKeys.ready) return null
    val secret = c.providers.stored(ID) ?: return null
    val existing = cached
    // Reuse needs an equal secret map, so any changed entry builds a new client.
    if (existing != null && existing.first == secret) return existing.second
    // A missing or blank token returns null and leaves the cache as it was.
    val token = secret["token"]?.ifBlank { return null } ?: return null
    val base = c.providers.bases
    // Uses the built-in endpoint when bases has no upcloud entry.
    val api = UpCloudApi(c.p.http, token, base["upcloud"] ?: "https://api.upcloud.com/1.3") { c.p.sleep(it) }
    cached = secret to api
    return api
  }

  override val provider: HostingProvider by lazy {
    UpCloudProvider(c.p) { if (connected) api() else null }
  }

  override fun loadRemote() {
    // The busy flag stops a second call from starting a parallel fetch.
    if (remoteBusy) return
    remoteBusy = true
    remoteError = null
    c.scope.launch {
      try {
        val all = withContext(c.p.io) { provider.servers() }
        remoteList = all
        // Clearing before refilling drops servers no longer listed.
        remote.clear()
        all.forEach { remote[it.id] = it }
      } catch (f: HostFailure) {
        // A code of zero or less is shown as no answer.
        remoteError = "UpCloud would not list the servers (${if (f.code > 0) f.code else "no answer"})."
      } catch (e: Exception) {
        remoteError = "Couldn't reach UpCloud."
      } finally {
        remoteBusy = false
      }
    }
  }

  override fun loadOne(s: Server) {
    // Servers without a serviceName are skipped, and the serviceName is matched against the remote
    // id.
    val sn = s.provider.serviceName ?: return
    c.scope.launch {
      try {
        withContext(c.p.io) { provider.servers() }
          .firstOrNull { it.id == sn }
          ?.let { remote[sn] = it }
      } catch (e: Exception) {
        // A failed refresh keeps the previous entry.
      }
    }
  }

  /**
   * A match on UPCLOUD type and serviceName wins, and otherwise a host equal to the non-blank IP.
   */
  override fun linked(r: RemoteServer): Server? =
    c.servers.firstOrNull { it.provider.type == ProviderType.UPCLOUD && it.provider.serviceName == r.id }
      ?: c.servers.firstOrNull { !r.ip.isNullOrBlank() && it.host == r.ip }

  override fun providerOf(r: RemoteServer): Provider? =
    Provider(ProviderType.UPCLOUD, ID, r.id)

  companion object { const val ID = "upcloud" }
}
