package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.caps.IpAddr
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.OvhDnsHost
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.ProviderCatalogue

/** The app's [MoveDns]: the DNS of a domain is read and written through the engine linked
 *  to that domain, so a domain with no linked DNS company is not written, it is reported. */
class AppMoveDns(private val c: Controller) : MoveDns {

    /**
     * At least two dot-separated labels of 1 to 63 characters, hyphens only inside a label. A
     * trailing dot is trimmed before matching.
     */
    private val REVERSE_NAME =
        Regex("""[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)+""")

    override suspend fun ready() {
        // Each step fails on its own, so a failed read still lets the live step run.
        runCatching { c.domains.ensureRead() }
        runCatching { c.domains.ensureLive() }
    }

    override fun canEdit(domain: String): Boolean = c.domains.canEdit(domain)

    override fun companyOf(domain: String): String? {
        val row = c.domains.row(domain)
        return row?.answeredBy ?: c.domains.hostName(domain)
    }

    override suspend fun write(domain: String, edits: List<Edit>, summary: String): String? {
        val engine = c.domains.engineFor(domain)
            ?: return "$domain: its DNS company is not linked."
        return try {
            withContext(c.p.io) {
                val plan = engine.preview(domain, edits)
                if (plan.canApply) {
                    engine.apply(domain, plan, summary)
                    null
                } else plan.blockers.firstOrNull() ?: "$domain: the change was not allowed."
            }
        } catch (x: Exception) {
            "$domain: ${x.message ?: "the change failed"}"
        }
    }

    override suspend fun setReverse(server: Server, ip: String, name: String): String? {
        val h = c.domains.host("ovh") as? OvhDnsHost
        if (server.provider.type != ProviderType.OVH || !c.ovh.connected || h == null)
            return "The hosting company of ${server.name} is not linked, so the reverse name was not set."
        // Validate the address and the name, and refuse an address the hosting company
        // does not show for this server.
        if (!IpAddr.valid(ip) || ip.contains('/')) return "That is not a single address."
        if (!REVERSE_NAME.matches(name.trimEnd('.'))) return "That is not a host name."
        // A remote service address wins over server.host, which counts only if it is itself a
        // valid address. With neither, own is null and every ip is refused.
        val own = server.provider.serviceName?.let { c.ovh.remote[it]?.ip }
            ?: server.host.takeIf { IpAddr.valid(it) }
        if (own != ip)
            return "$ip is not the address the hosting company shows for ${server.name}, so nothing was changed."
        return try {
            // Ask first: a name that is already set is not set again.
            val seen = runCatching { withContext(c.p.io) { h.reverseOf(ip) } }.getOrNull()
            if (seen.equals(name.trimEnd('.'), ignoreCase = true)) return null
            withContext(c.p.io) { h.setReverse(ip, name.trimEnd('.')) }
            // Confirmed by asking back.
            val after = runCatching { withContext(c.p.io) { h.reverseOf(ip) } }.getOrNull()
            if (after.equals(name.trimEnd('.'), ignoreCase = true)) null
            else "The hosting company accepted it, but shows ${after ?: "no reverse name"} for $ip so far."
        } catch (x: Exception) {
            // Only setReverse can throw here, since both reads are wrapped in runCatching.
            x.message ?: "The hosting company would not set it."
        }
    }

    override fun allowedListCompany(domain: String): String? {
        val row = c.domains.row(domain) ?: return null
        // Only a domain edited through Namecheap names its company here.
        if (row.editHost == null || ProviderCatalogue.baseId(row.editHost) != "namecheap")
            return null
        return c.domains.hostName(domain)
    }

    override suspend fun records(domain: String): List<RRset>? {
        val engine = c.domains.engineFor(domain) ?: return null
        // A failed read returns null, the same as a domain with no engine.
        return runCatching { withContext(c.p.io) { engine.host.read(domain).rrsets } }.getOrNull()
    }
}
