package org.zalvotix.admin.install

import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection

/**
 * The domains a server answers under.
 */
object DomainStep : Step() {
    override val id = "domain"
    override val title = "Domain"

    // The server works by its address without a domain, so it can be left out.
    override fun optional(x: StepCtx): Boolean = true

    override fun skipNote(x: StepCtx): String =
        "The server stays reachable by its address."

    // Not for a server already joined as a member, and a backup server only
    // when it runs ZalvoTix itself.
    override fun applies(x: StepCtx): Boolean = x.server != null && x.server!!.paired?.isMember != true &&
        (!isBackupServer(x) || x.server!!.runsZalvoTix == true)

    /**
     * The names this server answers under: the domains DNS records are
     * wanted for, the rows asked for it, the domains the settings link to
     * it, and the ones in its public addresses, without repeats.
     */
    fun domainsOf(x: StepCtx): List<String> {
        val s = x.server ?: return emptyList()
        // These are the settings keys whose value is this server's id.
        val linked = x.c.settings.domainServers.filterValues { it == s.id }.keys
        val named = s.paired?.publicAddresses?.domains.orEmpty()
        // A failed lookup counts as no domains.
        val dns = runCatching { x.c.dnsWanted.domainsOf(s) }.getOrDefault(emptyList())
        val wanted = x.c.dnsWanted.rows[s.id].orEmpty().map { it.domain }
        // distinct keeps the first occurrence, so DNS names lead. For example, dns [a.org], wanted
        // [a.org, b.org] and linked [c.org] give [a.org, b.org, c.org], and look shows "3 domains
        // · a.org".
        return (dns + wanted + linked + named).distinct()
    }

    override fun look(x: StepCtx): StepStatus {
        val d = this.domainsOf(x)
        return when {
            d.isEmpty() -> StepStatus.ToDo
            d.size == 1 -> StepStatus.Done(d.first())
            else -> StepStatus.Done("${d.size} domains · ${d.first()}")
        }
    }

    override fun explain(x: StepCtx): Explain = Explain(
        question = "Choose a domain",
        body =
            "The name this server answers to. DNS records use the shared DNS login.",
    )

    // Opens the domains section on the home screen, where names are added.
    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        x.c.section = ServerSection.DOMAINS
        x.c.screen = Screen.Home
        // No domain is added here, so verify stays false until a name is added in that section.
        return ActResult.Ok()
    }

    // Done once the server has at least one domain.
    override suspend fun verify(x: StepCtx): Verified = Verified(this.detect(x) is StepStatus.Done)
}
