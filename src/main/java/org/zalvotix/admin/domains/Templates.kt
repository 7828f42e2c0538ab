/*
 * Builds DNS record edits for a domain. It covers a full mail setup from a MailSpec, one app
 * hostname that points at an address or another name, and DKIM keys read from server output or a
 * pasted value. Each template returns a TemplateResult holding the edits to add, notes for the
 * user and what is still needed. Every edit goes through the private add helper, which sets the
 * mode to ADD. dkimFromPaste first tries dkimFrom, then treats the paste as a bare record value.
 */
package org.zalvotix.admin.domains

object Templates {

    /**
     * Turns the values array into a list for the Edit. optional defaults to false.
     */
    private fun add(
        name: String,
        type: String,
        ttl: Int,
        values: Array<String>,
        optional: Boolean = false,
        why: String = "",
    ): Edit = Edit(name, type, EditMode.ADD, ttl, values.toList(), optional = optional, why = why)

    /**
     * Everything a mail domain needs, written against the server handling the
     * mail.
     */
    fun mail(spec: MailSpec): TemplateResult {
        val d = spec.domain.lowercase()
        // The trailing dot is dropped so the name compares cleanly with d. The record values below
        // then add exactly one dot back.
        val mailHost = spec.mailHost.trim().trimEnd('.').lowercase()
        val add = ArrayList<Edit>()
        val notes = ArrayList<String>()
        val needs = ArrayList<String>()

        // A record and AAAA. Only writable when the mail server is inside this
        // domain. When it is elsewhere, a note says so instead.
        val home = mailHost == d || mailHost.endsWith(".$d")
        // With d = "example.org", "mail.example.org" and "example.org" count as home.
        // "mail.example.net" does not, and neither does "notexample.org", because the suffix check
        // needs the leading dot.
        if (home) {
            val label = Zone.rel(mailHost, d)
            // A missing IPv4 address becomes a need instead of an A record. AAAA is written only
            // when an IPv6 address is given, and its absence is not reported.
            if (spec.ipv4.isNullOrBlank()) {
                needs += "The mail server's public address, for the $mailHost record."
            } else {
                add += add(label, "A", spec.ttl, arrayOf(spec.ipv4),
                    why = "Where $mailHost is")
            }
            if (!spec.ipv6.isNullOrBlank()) {
                add += add(label, "AAAA", spec.ttl, arrayOf(spec.ipv6),
                    why = "Where $mailHost is, on IPv6")
            }
        } else {
            notes += "$mailHost is in another domain, so its address record belongs there."
        }

        // The mail itself.
        add += add("@", "MX", spec.ttl, arrayOf("10 $mailHost."),
            why = "Where mail for $d goes")
        // "-all" makes every sender other than the MX hosts fail SPF.
        add += add("@", "TXT", spec.ttl, arrayOf("v=spf1 mx -all"),
            why = "SPF: only this mail server may send as $d")
        add += add("_dmarc", "TXT", spec.ttl,
            arrayOf("v=DMARC1; p=quarantine; rua=mailto:${spec.postmaster}"),
            why = "DMARC: junk-folder anything that fails the checks, and send reports")

        // One DKIM record per key.
        if (spec.dkim.isEmpty()) {
            needs += "The DKIM key. Fetch it from the server, or paste it."
        }
        // Each key becomes a TXT record named "<selector>._domainkey". Two keys with the same
        // selector give two edits.
        for (k in spec.dkim) {
            add += add("${k.selector}._domainkey", "TXT", spec.ttl, arrayOf(k.value),
                why = "DKIM: proves mail really came from this server")
        }

        // Client settings: autoconfig, autodiscover and the SRV records.
        add += add("autoconfig", "CNAME", spec.ttl, arrayOf("$mailHost."),
            why = "Mail apps find the settings on their own")
        add += add("autodiscover", "CNAME", spec.ttl, arrayOf("$mailHost."),
            why = "Outlook finds the settings on their own")
        // SRV values read priority 0, weight 1, then the port and the target. These three records
        // are marked optional.
        add += add("_autodiscover._tcp", "SRV", spec.ttl, arrayOf("0 1 443 $mailHost."),
            optional = true, why = "Outlook, the service way")
        add += add("_imaps._tcp", "SRV", spec.ttl, arrayOf("0 1 993 $mailHost."),
            optional = true, why = "Mail apps: where to read mail")
        add += add("_submissions._tcp", "SRV", spec.ttl, arrayOf("0 1 465 $mailHost."),
            optional = true, why = "Mail apps: where to send mail")

        // Refuse the plain connection, and say so in public.
        val sts = spec.stsId
        // The id is written as given. Other servers compare it to decide whether to fetch the
        // policy again.
        add += add("_mta-sts", "TXT", spec.ttl, arrayOf("v=STSv1; id=$sts"),
            why = "MTA-STS: other servers must use an encrypted connection to you")
        add += add("mta-sts", "CNAME", spec.ttl, arrayOf("$mailHost."),
            why = "The address of the MTA-STS policy")
        add += add("_smtp._tls", "TXT", spec.ttl, arrayOf("v=TLSRPTv1; rua=mailto:${spec.postmaster}"),
            why = "TLS reports: other servers tell you about failed encrypted deliveries")

        // Only Let's Encrypt may issue for this zone.
        add += add("@", "CAA", spec.ttl, arrayOf("0 issue \"letsencrypt.org\""),
            why = "Only Let's Encrypt may issue certificates for $d")

        notes += "MTA-STS also needs its policy file, served at " +
                "https://mta-sts.$d/.well-known/mta-sts.txt. " +
                "ZalvoTix serves it for the mail server it runs; check that the address opens."
        notes += "DMARC starts at \"quarantine\". Once the reports show your mail passing, " +
                "change it to \"reject\"."
        notes += "The CAA record allows Let's Encrypt only. Skip it if another company issues " +
                "certificates for $d."

        // The edits keep the order they were added in above.
        return TemplateResult(add, notes, needs)
    }

    /** A hostname behind the server. */
    fun app(domain: String, label: String, target: String, ipv6: String? = null, ttl: Int = 3600): TemplateResult {
        val t = target.trim()
        // A blank label means the zone apex, "@".
        val name = label.trim().lowercase().ifEmpty { "@" }
        val add = ArrayList<Edit>()
        // Only a dotted four-number IPv4 shape counts as an address. Any other non-empty target is
        // taken as a host name for a CNAME.
        val isIp = Regex("""^\d{1,3}(\.\d{1,3}){3}$""").matches(t)
        if (isIp) {
            add += add(name, "A", ttl, arrayOf(t), why = "${Zone.fqdn(name, domain)} goes to this server")
        } else if (t.isNotEmpty()) {
            add += add(name, "CNAME", ttl, arrayOf("${t.trimEnd('.')}."),
                why = "${Zone.fqdn(name, domain)} follows ${t.trimEnd('.')}")
        }
        // AAAA is added only next to an A record, because a name with a CNAME may hold no other
        // records.
        if (!ipv6.isNullOrBlank() && isIp)
            add += add(name, "AAAA", ttl, arrayOf(ipv6), why = "The same on IPv6")
        // An empty target produces no edits and a single need.
        return TemplateResult(add, emptyList(), if (t.isEmpty()) listOf("Where it should point.") else emptyList())
    }

    /**
     * The DKIM keys in whatever a server prints for the DNS record.
     *
     * Reads every `._domainkey` TXT line of the zone output, whatever its
     * selector, and takes those that belong to this domain and carry `p=`.
     * Terminal colour codes are stripped first.
     */
    fun dkimFrom(output: String, domain: String): List<DkimKey> {
        // Removes ANSI colour escapes such as ESC[32m, so they cannot break the line regex.
        val clean = output.replace(Regex("\u001B\\[[0-9;]*m"), "")
        val d = domain.lowercase().trimEnd('.')
        val found = LinkedHashMap<String, String>()

        for (line in clean.lines()) {
            // For "default._domainkey.example.org. IN TXT "v=DKIM1; p=...", group 1 is "default",
            // group 2 is "example.org" without its dot, and group 3 is the quoted rest. A line
            // with a TTL between the name and IN does not match.
            val zone = Regex("""^\s*(\S+?)\._domainkey\.(\S+?)\.?\s+IN\s+TXT\s+(.*)$""")
                .find(line) ?: continue
            val zoned = zone.groupValues[2].lowercase()
            if (zoned != d) continue
            val value = Zone.unquote(zone.groupValues[3])
            if (!value.contains("p=")) continue
            // The map is keyed by the lowercased selector. A later line with the same selector
            // replaces the value but keeps the first position.
            found[zone.groupValues[1].lowercase()] = value
        }

        return found.map { DkimKey(it.key, it.value) }
    }

    /** When the paste is the value itself, not the zone file. */
    fun dkimFromPaste(text: String, domain: String, selector: String = "default"): DkimKey? {
        val t = text.trim()
        if (t.isEmpty()) return null
        // If the paste is zone output for this domain, the first key found wins and the selector
        // argument is ignored.
        dkimFrom(t, domain).firstOrNull()?.let { return it }
        val value = Zone.unquote(t)
        // A blank selector falls back to "default". A value without "p=" gives null.
        return value.takeIf { it.contains("p=") }?.let { DkimKey(selector.ifBlank { "default" }, it) }
    }
}
