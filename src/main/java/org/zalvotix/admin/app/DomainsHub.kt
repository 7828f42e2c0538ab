package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.provider.ProviderCatalogue

class DomainsHub(private val controller: Controller) {

    internal val serverDomains = mutableStateMapOf<String, List<String>>()

    /** Per-server domain-read state: 0 while a read is in flight, 1 once domains
     *  have been read, 2 when a read failed and nothing has been read yet. */
    internal val serverDomainState = mutableStateMapOf<String, Int>()
    private val serverDomainAt = hashMapOf<String, Long>()

    /** Upper bound for one server's domain read (ms). */
    private var readTimeoutMs = 30_000L

    /** Whether the hostname auto-updater is running. */
    var autoRefresh = false

    /** Reads one server's published hostnames over that server's own SSH channel.
     *
     *  Skipped for paired members, servers without SSH and servers known not to
     *  run ZalvoTix. Also skipped while a read for the server is already in
     *  flight and, unless [force], within ten minutes of a successful read.
     *  A failed read is always retried. */
    suspend fun readServer(s: Server, force: Boolean = false) {
        if (s.paired?.isMember() == true || !controller.hasSsh(s)) return
        // Only an explicit false skips the server; null, meaning not yet known, still reads.
        if (s.runsZalvoTix == false) return
        // A second call while a read is in flight returns at once instead of starting another SSH
        // session.
        if (serverDomainState[s.id] == 0) return
        // 600_000 ms is the ten-minute window; a server with no recorded read time counts as read
        // at 0, so it is read.
        if (!force && serverDomainState[s.id] == 1 &&
            controller.p.now() - (serverDomainAt[s.id] ?: 0L) < 600_000L) return
        serverDomainState[s.id] = 0
        val out = try {
            // Sign in and run `dns wanted --json` on the server; the whole read
            // is bounded by readTimeoutMs.
            val read = controller.scope.async(controller.p.io) {
                // A failed sign-in gives null, which is handled below like any failed read.
                if (controller.ssh.signIn(s, false) != SignIn.OK) null else controller.ssh.run(
                    SshCall(SshTo.OfServer(s), controller.bank.who(s),
                        // Try as the zalvotix user, then via non-interactive
                        // sudo, then as the login user; stderr is discarded and
                        // stdin closed so nothing prompts.
                        "{ runuser -u zalvotix -- zalvotix dns wanted --json || sudo -n runuser -u zalvotix -- zalvotix dns wanted --json || zalvotix dns wanted --json; } 2>/dev/null </dev/null", null, 30_000)) }
            // A timeout also yields null, so a slow host counts as a failed read.
            withTimeoutOrNull(readTimeoutMs) { read.await() }
        } catch (ce: CancellationException) {
            // Clear the in-flight state so a cancelled read does not block
            // later reads, then rethrow.
            serverDomainState.remove(s.id)
            throw ce
        } catch (_: Exception) { null }
        // No answer, or exit 255 (ssh itself failed): keep an earlier result
        // (state 1), otherwise mark the read as failed (state 2).
        if (out == null || out.exit == 255) {
            if (serverDomains[s.id] == null) {
                serverDomainState[s.id] = 2
            }
            else serverDomainState[s.id] = 1
            return
        }

        // Output that cannot be parsed gives an empty list, which is stored as a successful read
        // with no domains.
        val domains = DnsWantedDoc.domains(out.out) ?: emptyList()
        serverDomainsRead(s, domains)
        // Record the suffix the host reports, only when it differs from the known one.
        runCatching { DnsWantedDoc.suffix(out.out) }.getOrNull()?.let { sfx ->
            if (controller.networks.suffix(s.id) != sfx) {
                // The suffix is kept under the "netsuffix:<server id>" key in stepChoices;
                // skipping equal values avoids rewriting settings.
                controller.updateSettings(controller.settings.copy(stepChoices = controller.settings.stepChoices + ("netsuffix:" + s.id to sfx)))
            }
        }
        // Assign the domains this server published that no server claims yet.
        val existing = serverDomains[s.id].orEmpty()
        // A domain already claimed by any server, this one included, keeps its owner.
        val fresh = existing.filter { controller.settings.domainServers[it] == null }
        if (fresh.isNotEmpty()) {
            controller.updateSettings(controller.settings.copy(
                domainServers = controller.settings.domainServers + fresh.associateWith { s.id }))
        }
        // Domains guessed for this server and now confirmed by its own read
        // are no longer guesses.
        val mine = (serverDomains[s.id] ?: emptyList()).filter {
            // Runs after the assignment above, so domains claimed just now count as this server's;
            // a guess held by another server stays a guess.
            controller.settings.domainServers[it] == s.id && it in controller.settings.domainGuessed
        }
        mine.takeIf { it.isNotEmpty() }?.let { keep -> controller.updateSettings(controller.settings.copy(
            domainGuessed = controller.settings.domainGuessed - keep.toSet()))
        }
        refreshLive(false)
    }

    /** Whether any server's domain read is in flight. */
    fun readingServers(): Boolean = serverDomainState.values.any { it == 0 }

    /** Connected DNS hosts usable for domain lookups: OVH, deSEC and Namecheap
     *  always; Porkbun, Hetzner DNS and Njalla only when their client is built. */
    fun hostIds(): List<String> =
        (controller.providers.connectedIds +
         if (controller.ovh.connected) listOf("ovh") else emptyList())
            .distinct().filter { id -> ProviderCatalogue.baseId(id).let { it in setOf(
                "ovh", "desec", "namecheap") ||
                (it in setOf("porkbun", "hetzner-dns", "njalla")
                    && controller.providers.info(it)?.built == true) } }

    companion object
}
