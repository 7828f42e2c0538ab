package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.hetzner.HetznerApi
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.HetznerProvider
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.RemoteServer

/**
 * HetznerHub - lists the servers of a Hetzner Cloud account and links them to
 * the stored [Server] rows. Auth is the bearer token kept with the provider.
 */
class HetznerHub(private val c: Controller) : HostHub {

  override val id = ID

  // ---- the remote estate --------------------------------------------------

  override val remote = mutableStateMapOf<String, RemoteServer>()
  override var remoteList by mutableStateOf<List<RemoteServer>>(emptyList())
  override var remoteBusy by mutableStateOf(false)
  override var remoteError by mutableStateOf<String?>(null)

  private var cached: Pair<Map<String, String>, HetznerApi>? = null

  // One provider for the life of the hub; it only gets a client while connected.
  override val provider: HostingProvider by lazy {
    // While disconnected the provider gets no client, even if a token is stored.
    HetznerProvider(c.p) { if (connected) api() else null }
  }

  /**
   * The API client for the stored token, reused while the stored config is
   * unchanged. Null when the keys are not ready or no token is stored.
   */
  fun api(): HetznerApi? {
    c.secretsRev // read so observers recompute after the secrets change
    if (!c.companyKeys.ready) return null
    val cfg = c.providers.stored(ID) ?: return null
    // The cache is keyed on the whole stored config map, so changing the token or any other stored
    // key builds a fresh client.
    cached?.let { (key, api) -> if (key == cfg) return api }
    // Nothing is cached here, so a token stored later is picked up on the next call.
    val token = cfg["token"]; if (token.isNullOrBlank()) return null
    return HetznerApi(c.p.http, token, c.providers.bases[ID] ?: "https://api.hetzner.cloud/v1") {
      c.p.sleep(it)
    }.also { cached = cfg to it }
  }

  override val connected: Boolean get() {
    c.secretsRev
    return ID in c.providers.connectedIds && c.providers.stored(ID) != null &&
      c.providers.state(ID).conn.let {
        // Any state other than these three counts as connected.
        it != ConnState.FAILED && it != ConnState.OFF && it != ConnState.LOCKED
      }
  }

  // ---- list ---------------------------------------------------------------

  override fun loadRemote() {
    // A second call during a running listing is dropped, not queued.
    if (remoteBusy) return
    remoteBusy = true; remoteError = null
    c.scope.launch {
      try {
        val found = withContext(c.p.io) { provider.servers() }
        remoteList = found
        // Clearing before refilling drops servers that have left the account. remoteList is set
        // first, so both views end up holding the same listing.
        remote.clear(); found.forEach { remote[it.id] = it }
      } catch (failure: HostFailure) {
        // Only the status code is shown, never the response body.
        remoteError = "Hetzner would not list the servers (" +
          (if (failure.code > 0) "${failure.code}" else "no answer") + ")."
      } catch (_: Exception) {
        remoteError = "Couldn't reach Hetzner."
      } finally { remoteBusy = false }
    }
  }

  override fun loadOne(s: Server) {
    val sn = s.provider.serviceName ?: return
    c.scope.launch {
      // Refreshes just this server's entry from a fresh listing.
      try {
        val found = withContext(c.p.io) { provider.servers() }
        // A server missing from the fresh listing keeps its old entry.
        found.firstOrNull { it.id == sn }?.let { remote[sn] = it }
      } catch (_: Exception) { /* the last reading we had stands */ }
    }
  }

  /** The stored row for THIS machine, if we have one. */
  override fun linked(r: RemoteServer): Server? {
    val m = c.servers.firstOrNull {
      it.provider.type == ProviderType.HETZNER && it.provider.serviceName == r.id
    }
    // Falls back to the IP only when no Hetzner row carries this server id. A blank IP never
    // matches.
    return m ?: r.ip?.let { ip ->
      c.servers.firstOrNull { ip.isNotBlank() && it.host == ip }
    }
  }

  /** The [Provider] that makes a new row manage THIS machine - keyed by SERVER id. */
  override fun providerOf(r: RemoteServer): Provider? =
    Provider(ProviderType.HETZNER, ID, r.id)

  companion object {
    const val ID = "hetzner-cloud"
  }
}
