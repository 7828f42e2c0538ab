/*
 * Turns the live servers, domains and connected storage providers into a World and hands it to
 * Safety for findings, the company list and what-if outcomes. companyOf supplies each server's
 * company label, and world can narrow the picture to one server. findings, companies and outcome
 * each build a fresh World per call, so nothing is cached between them.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.Capability
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.safety.DomainFact
import org.zalvotix.admin.safety.Finding
import org.zalvotix.admin.safety.Outcome
import org.zalvotix.admin.safety.Safety
import org.zalvotix.admin.safety.ServerFact
import org.zalvotix.admin.safety.World
import org.zalvotix.admin.ui.hostedBy

class SafetyHub(private val c: Controller) {

    /**
     * Compose state, so readers recompose when it changes; it starts as null.
     */
    var whatIfCompany by mutableStateOf<String?>(null)

    /** The company behind a server, in plain words (never a product name). */
    fun companyOf(s: Server): String {
        // Checked before the provider type. world drops such servers from its list but still keeps
        // one passed as only, so this label can reach a ServerFact.
        if (s.paired?.isMember == true) return "Someone else's server"
        return when {
            s.provider.type == ProviderType.OVH -> "OVH"
            s.provider.type == ProviderType.ALPHAVPS -> "AlphaVPS"
            s.provider.type == ProviderType.CONTABO -> "Contabo"
            s.provider.type == ProviderType.NJALLA -> "Njalla"
            s.provider.type == ProviderType.HETZNER -> "Hetzner"
            s.provider.type == ProviderType.UPCLOUD -> "UpCloud"
            s.provider.type == ProviderType.OTHER -> s.provider.clientAreaUrl
                ?.substringAfter("://")?.substringBefore('/')?.removePrefix("www.")
                ?.ifBlank { null }
                ?: "Another company (${s.name})"
            else -> {
                val hosted = hostedBy(c, s)
                // A home host reads as Home only when the server's address is unknown or private;
                // a public address falls through to the hosted company, or to the unknown label
                // when hostedBy found nothing.
                if (hosted?.how == HostedBy.How.HOME) {
                    val ip = c.dnsWanted.ipOf(s)
                    if (ip == null || Commands.isPrivateAddress(ip)) return "Home"
                }
                hosted?.company?.name ?: "An unknown company (${s.name})"
            }
        }
    }

    /** Storage company name from the provider it's connected to. */
    private fun storageCompany(id: String): String = when (ProviderCatalogue.baseId(id)) {
        "backblaze-b2" -> "Backblaze"
        "hetzner-storage", "hetzner-cloud" -> "Hetzner"
        "digitalocean" -> "DigitalOcean"
        else -> ProviderCatalogue.byId(id)?.name.orEmpty()
    }

    /**
     * The state to score. With [only], narrowed to that server: its backup
     * holders and the domains that live on it. Without, everything known
     * right now.
     */
    fun world(only: Server? = null): World {
        val all = c.liveServers().filterNot { it.paired?.isMember == true }
        // The chosen server comes first, then every server with the backup role, not just its own
        // holders, plus the one sourceFor names; the id check keeps the chosen server from
        // appearing twice.
        val servers = if (only == null) all
        else listOf(only) + all.filter { it.id != only.id &&
            (Roles.of(it) == Role.BACKUP || c.backupServers.sourceFor(only)?.first?.id == it.id) }

        val domains = c.domains.rows().filter { d ->
            only == null || d.home?.id == only.id || d.alsoOn.any { it.id == only.id }
        }

        // Storage names drop blanks, such as unknown ids, and duplicates, so two connected ids of
        // one company count once.
        return World(
            servers = servers.map { s ->
                ServerFact(
                    id = s.id,
                    name = s.name,
                    company = companyOf(s),
                    isBackup = Roles.of(s) == Role.BACKUP ||
                        c.backupServers.isBackupServer(s),
                    runsMail = s.apps.orEmpty().any { it == "stalwart" || it == "librepost" } ||
                        domains.any { it.mail && it.servers.any { srv -> srv.id == s.id } },
                )
            },
            domains = domains.map { d ->
                DomainFact(d.name, d.registrar, d.answeredBy, d.servers.map { it.id })
            },
            storage = ProviderCatalogue
                .with(Capability.STORE_BACKUPS, c.providers.connectedIds)
                .map { storageCompany(it.id) }
                .filter { it.isNotBlank() }
                .distinct(),
            scoped = only != null,
        )
    }

    fun findings(only: Server? = null): List<Finding> = Safety.check(world(only))

    fun companies(only: Server? = null): List<String> = Safety.companies(world(only))

    /** The consequence a company leaving would actually have. */
    fun outcome(company: String, only: Server? = null): Outcome =
        Safety.whatIf(world(only), company)
}
