package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.HashMap
import java.util.HashSet
import kotlinx.coroutines.withContext
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.SshGrant

class PairHub(private val c: Controller) {

    private val lastGood = HashMap<String, String>()

    /** Per server, why the last SSH key push failed. */
    private val sshKeyFailed: SnapshotStateMap<String, String> = mutableStateMapOf()
    private val sshAsked = HashSet<String>()

    /**
     * Put the device key on the host now, and reflect the host's real access on
     * the server entry.
     */
    private suspend fun giveSshNow(id: String, grant: SshGrant, force: Boolean) {
        // The key is pushed when forced, when it isn't installed, when disk unlock is on but this
        // key isn't in it, or when no host keys are known.
        val needKey = force || !grant.keyInstalled ||
            (grant.diskUnlock == true && grant.keyInUnlock == false) ||
            c.servers.firstOrNull { it.id == id }?.hostKeys.isNullOrEmpty()

        var grants = grant
        if (needKey) {
            val dev = withContext(c.p.io) { runCatching { c.enroll.devicePublic(true) }.getOrNull() } ?: return
            val srv = c.servers.firstOrNull { it.id == id } ?: return
            when (val gr = withContext(c.p.io) { onServer(srv) { a, k, pin -> api.sshKey(a, k, dev, pin) } }) {
                is AppResult.Ok -> {
                    sshKeyFailed.remove(id)
                    grants = SshGrant(gr.value.user ?: grant.user,
                        gr.value.ports.ifEmpty { grant.ports }, true, gr.value.hostKeys)
                    c.enroll.recordKey(srv, dev)
                }
                is AppResult.Err -> {
                    // Clearing the asked mark lets the push be tried again, and offline errors
                    // aren't stored as refusals.
                    sshAsked.remove(id)
                    if (!gr.offline) {
                        sshKeyFailed[id] = gr.message
                        c.p.log("check ${srv.name} ssh: the server refused this device's key (${gr.code}): ${gr.message}")
                    }
                }
            }
        }

        // The index is looked up again after the suspending calls instead of reusing srv.
        val idx = c.servers.indexOfFirst { it.id == id }
        if (idx < 0) return
        val cur = c.servers[idx]
        val via = lastGood[id]?.let { hostOf(it) }
        val privHost = via?.takeIf { isPrivateAddress(it) }
        // Public host order: a public current host, then the last good address, then publicOf,
        // then any non-blank value.
        val host = (cur.host.takeIf { it.isNotBlank() && !isPrivateAddress(it) }
            ?: via?.takeIf { !isPrivateAddress(it) } ?: publicOf(cur).orEmpty())
            .ifBlank { cur.host.ifBlank { via.orEmpty() } }
        // A private last-good address wins over the stored private host.
        val privateHost = privHost
            ?: cur.privateHost.ifBlank { cur.host.takeIf { it.isNotBlank() && isPrivateAddress(it) && it != host }.orEmpty() }
        val port = grants.ports.firstOrNull() ?: cur.sshPort
        if (grants.hostKeys.isNotEmpty()) withContext(c.p.io) { installKeyOn(host, privateHost, port, grants) }
        val updated = cur.copy(host = host, privateHost = privateHost,
            sshUser = grants.user ?: cur.sshUser, sshPort = port,
            hostKeys = grants.hostKeys.ifEmpty { cur.hostKeys })
        // The route is recomputed and saved only when a field changed.
        if (updated != cur) {
            c.servers[idx] = updated.copy(route = routeFor(updated))
            c.save()
        }
    }

}
