package org.zalvotix.admin.domains

import java.net.URLEncoder

import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.provider.Connectors

/**
 * Namecheap, as DNS host and as registrar, through its XML API.
 *
 * Every request is a form POST to `<base>/xml.response` carrying the API user, key and
 * the client address Namecheap's allow-list must hold. [http] is usually NamecheapVia,
 * which sends the call through a server and puts that server's address in ClientIp.
 */
class NamecheapHost(
    private val http: Http,
    private val apiUser: String,
    private val apiKey: String,
    private val clientIp: String,
    base: String = "https://api.namecheap.com",
) : DnsHost {
    /**
     * The API lives at one fixed path; a trailing slash on base would double it.
     */
    private val url = base.trimEnd('/') + "/xml.response"
    override val id = "namecheap"
    override val name = "Namecheap"
    override fun supports(type: String) = type in SUPPORTED

    /** Runs one command and returns the reply body, or throws [DnsException] with words for the person. */
    internal fun call(command: String, params: List<Pair<String, String>> = emptyList()): String {
        val form = (listOf(
            "ApiUser" to apiUser,
            "ApiKey" to apiKey,
            "UserName" to apiUser,
            "ClientIp" to clientIp,
            "Command" to command,
        ) + params).joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
        val r = try {
            http.request("POST", url, mapOf("Content-Type" to "application/x-www-form-urlencoded"), form, 60_000)
        } catch (e: Exception) {
            throw DnsException("Couldn't reach Namecheap. Check your internet connection.")
        }
        val status = STATUS.find(r.body)?.groupValues?.get(1)
        if (status.equals("OK", true) && r.code in 200..299) return r.body
        val msg = Xml.errors(r.body).firstOrNull().orEmpty().trim()
        val number = ERROR_NUMBER.find(r.body)?.groupValues?.get(1)
        val low = msg.lowercase()
        throw DnsException(when {
            number == "1011102" || "api access has not been enabled" in low -> Connectors.NC_API_OFF
            number == "1011147" || number == "1011150" || "invalid request ip" in low -> Connectors.NC_IP_OFF
            "apikey" in low.replace(" ", "") || "api key" in low || r.code == 401 ->
                "Namecheap does not accept the username or key. Check them in Providers."
            "too many" in low || r.code == 429 -> "Namecheap says too many requests. Wait a minute and try again."
            msg.isNotBlank() -> "Namecheap said: ${msg.take(160)}"
            r.code !in 200..299 -> "Namecheap answered with an error (${r.code})."
            else -> "Namecheap gave an answer this app does not understand."
        }, r.code)
    }

    /** Namecheap takes a domain as its first label and the rest: "example.co.uk" is example + co.uk. */
    private fun parts(domain: String): List<Pair<String, String>> {
        val d = domain.trim().trimEnd('.').lowercase()
        if ('.' !in d) throw DnsException("$d is not a full domain name.")
        return listOf("SLD" to d.substringBefore('.'), "TLD" to d.substringAfter('.'))
    }

    // ── the account's domains ────────────────────────────────────────────────

    override fun domains(): List<HostDomain> {
        val out = ArrayList<HostDomain>()
        // Pages of 100; stop on a short page, and after 200 pages at most.
        var page = 1
        while (page <= 200) {
            val body = call("namecheap.domains.getList", listOf("PageSize" to "100", "Page" to page.toString()))
            val rows = Xml.tags(body, "Domain")
            out += rows.mapNotNull { d ->
                val n = d["Name"]?.lowercase()?.ifBlank { null } ?: return@mapNotNull null
                HostDomain(
                    name = n,
                    registered = true,
                    hostsDns = flag(d["IsOurDNS"]) == true,
                    expires = d["Expires"]?.let(::isoDate),
                    autoRenew = flag(d["AutoRenew"]),
                    privacy = d["WhoisGuard"]?.let { it.equals("ENABLED", true) },
                )
            }
            if (rows.size < 100) break
            page++
        }
        return out.distinctBy { it.name }.sortedBy { it.name }
    }

    /** Null when the attribute is absent, so "unknown" differs from "no". */
    private fun flag(v: String?): Boolean? = v?.let { it.equals("true", true) || it == "1" || it.equals("yes", true) }

    /** Namecheap writes dates as MM/DD/YYYY; the app keeps YYYY-MM-DD. Anything else is kept as it is. */
    private fun isoDate(v: String): String {
        val m = Regex("""^(\d{1,2})/(\d{1,2})/(\d{4})""").find(v.trim()) ?: return v.trim()
        val (mm, dd, yyyy) = m.destructured
        return "$yyyy-${mm.padStart(2, '0')}-${dd.padStart(2, '0')}"
    }

    override fun createZone(domain: String): ZoneMake {
        // Namecheap only serves DNS for domains registered with it.
        return if (domains().any { it.name == domain.lowercase() }) {
            ZoneMake.Made(DEFAULT_NS, true)
        } else ZoneMake.Unavailable(
            "Namecheap only answers DNS for domains registered with it, and " +
            "it has no way to add another company's domain.", null)
    }

    /** The name servers a domain points at to use Namecheap's own DNS. */
    override fun nameservers(domain: String): List<String> = DEFAULT_NS

    // ── name servers at the registrar ────────────────────────────────────────

    /** Which name servers a domain registered here uses. */
    class NsState(val usingOurDns: Boolean, val servers: List<String>)

    fun nameserverState(domain: String): NsState {
        val body = call("namecheap.domains.dns.getList", parts(domain))
        val res = Xml.tags(body, "DomainDNSGetListResult").firstOrNull()
            ?: throw DnsException("Namecheap gave an answer this app does not understand.")
        val servers = NAMESERVER.findAll(body).map { Xml.unescape(it.groupValues[1]).trim().trimEnd('.').lowercase() }
            .filter { it.isNotBlank() }.toList()
        return NsState(flag(res["IsUsingOurDNS"]) == true, servers)
    }

    /** Point the domain at other name servers. */
    fun setNameservers(domain: String, servers: List<String>) {
        val list = servers.map { it.trim().trimEnd('.') }.filter { it.isNotBlank() }
        if (list.isEmpty()) throw DnsException("There are no name servers to set.")
        val body = call("namecheap.domains.dns.setCustom", parts(domain) + ("Nameservers" to list.joinToString(",")))
        updated(body, "DomainDNSSetCustomResult")
    }

    /** Point the domain back at Namecheap's own name servers. */
    fun setDefaultNameservers(domain: String) {
        val body = call("namecheap.domains.dns.setDefault", parts(domain))
        updated(body, "DomainDNSSetDefaultResult")
    }

    private fun updated(body: String, tag: String) {
        val res = Xml.tags(body, tag).firstOrNull()
        if (res == null || flag(res["Updated"]) != true)
            throw DnsException("Namecheap did not confirm the change to the name servers.")
    }

    // ── the records ──────────────────────────────────────────────────────────

    // One record as Namecheap keeps it.
    private class Host(val name: String, val type: String, val address: String, val mxPref: String, val ttl: Int)

    private class Hosts(val emailType: String, val list: List<Host>)

    private fun hosts(domain: String): Hosts {
        val body = call("namecheap.domains.dns.getHosts", parts(domain))
        val res = Xml.tags(body, "DomainDNSGetHostsResult").firstOrNull()
            ?: throw DnsException("Namecheap gave an answer this app does not understand.")
        val rows = Xml.tags(body, "host") + Xml.tags(body, "Host")
        return Hosts(res["EmailType"].orEmpty(), rows.mapNotNull { h ->
            val type = h["Type"]?.uppercase()?.ifBlank { null } ?: return@mapNotNull null
            Host(
                name = h["Name"].orEmpty().lowercase().ifBlank { "@" },
                type = type,
                address = h["Address"].orEmpty(),
                mxPref = h["MXPref"].orEmpty(),
                ttl = h["TTL"]?.toIntOrNull() ?: DEFAULT_TTL,
            )
        })
    }

    // Namecheap keeps the MX preference in a field of its own; the zone value has it in front.
    private fun valueOf(h: Host) =
        if (h.type == "MX") "${h.mxPref.ifBlank { "10" }} ${h.address}" else h.address

    override fun read(domain: String): HostZone {
        val h = hosts(domain)
        val all = Zone.group(h.list.map { Triple(it.name, it.type, it.ttl to valueOf(it)) })
        // Types Namecheap keeps for its own features (URL redirects, ALIAS, mail forwarding)
        // and the NS sets are shown but not edited.
        val readOnly = all.filter { r -> !(r.type in SUPPORTED && r.type !in Zone.managedTypes) }
        return HostZone(all - readOnly.toSet(), readOnly, mapOf("emailType" to h.emailType))
    }

    /**
     * Namecheap replaces the whole record list on every write, so the list is read, the
     * changed sets swapped in, and everything sent back, records this app does not edit
     * included.
     */
    override fun write(domain: String, changes: List<Change>) {
        if (changes.isEmpty()) return
        val have = hosts(domain)
        val touched = changes.map { it.key }.toSet()
        val kept = have.list.filter { "${it.name}|${it.type}" !in touched }
        val added = changes.mapNotNull { it.after }.flatMap { r ->
            r.values.map { v ->
                if (r.type == "MX") {
                    val p = v.trim().split(Regex("\\s+"), limit = 2)
                    Host(r.name, r.type, p.getOrElse(1) { "" }, p[0], r.ttl)
                } else Host(r.name, r.type, v, "", r.ttl)
            }
        }
        val next = kept + added
        // With MX records Namecheap needs EmailType MX; without any, its other mail
        // settings (forwarding, private email) are kept as they were.
        val emailType = when {
            next.any { it.type == "MX" } -> "MX"
            have.emailType.equals("MX", true) -> "NONE"
            else -> have.emailType.ifBlank { "NONE" }
        }
        val params = ArrayList<Pair<String, String>>()
        params += parts(domain)
        params += "EmailType" to emailType
        next.forEachIndexed { i, h ->
            val n = i + 1
            params += "HostName$n" to h.name
            params += "RecordType$n" to h.type
            params += "Address$n" to h.address
            if (h.type == "MX") params += "MXPref$n" to h.mxPref.ifBlank { "10" }
            params += "TTL$n" to h.ttl.coerceIn(60, 60_000).toString()
        }
        val body = call("namecheap.domains.dns.setHosts", params)
        val res = Xml.tags(body, "DomainDNSSetHostsResult").firstOrNull()
        if (res == null || flag(res["IsSuccess"]) == false)
            throw DnsException("Namecheap did not confirm the new records.")
    }

    // ── buying ───────────────────────────────────────────────────────────────

    class Check(
        val available: Boolean,
        val premium: Boolean,
        val price: Double?,
        val renewal: Double?,
        val currency: String,
    )

    /** Asks Namecheap whether the domain can be registered, and at what price for a year. */
    fun checkDomain(domain: String): Check {
        val d = domain.trim().trimEnd('.').lowercase()
        val body = call("namecheap.domains.check", listOf("DomainList" to d))
        val r = Xml.tags(body, "DomainCheckResult").firstOrNull()
            ?: throw DnsException("Namecheap gave an answer this app does not understand.")
        val premium = flag(r["IsPremiumName"]) == true
        val available = flag(r["Available"]) == true
        if (premium) {
            return Check(available, true,
                r["PremiumRegistrationPrice"]?.toDoubleOrNull(), r["PremiumRenewalPrice"]?.toDoubleOrNull(), "USD")
        }
        val tld = d.substringAfter('.')
        val reg = price(tld, "REGISTER")
        // The renewal price is a nice-to-have; without it the name can still be bought.
        val renew = runCatching { price(tld, "RENEW") }.getOrNull()
        return Check(available, false, reg?.first, renew?.first, reg?.second ?: renew?.second ?: "USD")
    }

    /** The one-year price of an ending for [action], with its currency; null when Namecheap lists none. */
    private fun price(tld: String, action: String): Pair<Double, String>? {
        val body = call("namecheap.users.getPricing", listOf(
            "ProductType" to "DOMAIN", "ActionName" to action, "ProductName" to tld))
        val one = Xml.tags(body, "Price").firstOrNull {
            it["Duration"] == "1" && (it["DurationType"] ?: "YEAR").equals("YEAR", true)
        } ?: return null
        val base = (one["YourPrice"] ?: one["Price"])?.toDoubleOrNull() ?: return null
        // The registry fee (ICANN) is charged on top; Namecheap spells its attribute two ways.
        val extra = (one["YourAdditonalCost"] ?: one["YourAdditionalCost"] ?: one["AdditionalCost"])
            ?.toDoubleOrNull() ?: 0.0
        return (base + extra) to (one["Currency"]?.ifBlank { null } ?: "USD")
    }

    /**
     * Registers the domain for a year with [owner] as every contact, with Namecheap's free
     * privacy on. Returns the order id, if Namecheap sends one.
     */
    fun createDomain(domain: String, owner: OwnerDetails): String? {
        val d = domain.trim().trimEnd('.').lowercase()
        val contact = listOf(
            "FirstName" to owner.firstName,
            "LastName" to owner.lastName,
            "Address1" to owner.line1,
            "City" to owner.city,
            "StateProvince" to owner.state,
            "PostalCode" to owner.zip,
            "Country" to owner.country.uppercase(),
            "Phone" to phone(owner.phone, owner.country),
            "EmailAddress" to owner.email,
        ) + (if (owner.organisation.isNotBlank()) listOf("OrganizationName" to owner.organisation) else emptyList())
        val params = ArrayList<Pair<String, String>>()
        params += "DomainName" to d
        params += "Years" to "1"
        for (role in listOf("Registrant", "Tech", "Admin", "AuxBilling"))
            for ((k, v) in contact) params += "$role$k" to v
        params += "AddFreeWhoisguard" to "yes"
        params += "WGEnabled" to "yes"
        val body = call("namecheap.domains.create", params)
        val r = Xml.tags(body, "DomainCreateResult").firstOrNull()
            ?: throw DnsException("Namecheap gave an answer this app does not understand.")
        if (flag(r["Registered"]) != true) throw DnsException("Namecheap did not register $d.")
        return r["OrderID"]?.ifBlank { null }
    }

    /**
     * Namecheap wants "+CountryCode.Number". A number already in that form is kept; one
     * written with a leading + and a known country code is split after the code; one
     * without + gets the owner's country code, a leading 0 dropped.
     */
    private fun phone(raw: String, country: String): String {
        val t = raw.trim()
        if (Regex("""^\+\d{1,4}\.\d{4,}$""").matches(t)) return t
        val digits = t.filter { it.isDigit() }
        val code = CALLING_CODES[country.uppercase()]
        val known = CALLING_CODES.values.firstOrNull { digits.startsWith(it) }
        return when {
            t.startsWith("+") && code != null && digits.startsWith(code) -> "+$code.${digits.removePrefix(code)}"
            t.startsWith("+") && known != null -> "+$known.${digits.removePrefix(known)}"
            t.startsWith("00") && code != null && digits.removePrefix("00").startsWith(code) ->
                "+$code.${digits.removePrefix("00").removePrefix(code)}"
            !t.startsWith("+") && code != null -> "+$code.${digits.removePrefix("0")}"
            else -> t
        }
    }

    companion object {
        val SUPPORTED = setOf("A", "AAAA", "CNAME", "MX", "TXT", "CAA")
        val DEFAULT_NS = listOf("dns1.registrar-servers.com", "dns2.registrar-servers.com")
        private const val DEFAULT_TTL = 1800
        private val STATUS = Regex("""<ApiResponse[^>]*\sStatus="(\w+)"""")
        private val ERROR_NUMBER = Regex("""<Error[^>]*\sNumber="(\d+)"""")
        private val NAMESERVER = Regex("""<Nameserver>([^<]*)</Nameserver>""", RegexOption.IGNORE_CASE)
        private val CALLING_CODES = mapOf(
            "US" to "1", "CA" to "1", "GB" to "44", "IE" to "353", "DE" to "49", "AT" to "43",
            "CH" to "41", "FR" to "33", "BE" to "32", "NL" to "31", "LU" to "352", "ES" to "34",
            "PT" to "351", "IT" to "39", "DK" to "45", "SE" to "46", "NO" to "47", "FI" to "358",
            "PL" to "48", "CZ" to "420", "BG" to "359", "RO" to "40", "GR" to "30", "AU" to "61",
            "NZ" to "64", "SG" to "65", "JP" to "81", "IN" to "91", "BR" to "55", "MX" to "52",
        )
    }
}
