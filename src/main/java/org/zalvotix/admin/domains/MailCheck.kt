package org.zalvotix.admin.domains

/**
 * Checks each edit against DNS: the domain's own nameservers first, a second lookup
 * only to confirm "not set"; an unreachable confirmation -> UNKNOWN.
 * DKIM compared on the public key; CAA on the tag.
 */
object MailCheck {

    /** Runs the check. `serverIp` adds the reverse-DNS row (null or blank = skipped). */
    fun run(
        edits: List<Edit>,
        domain: String,
        mailHost: String,
        serverIp: String?,
        lookup: DnsLookup,
    ): List<CheckRow> {
        // Ask the domain's own nameservers directly, else fall back to the
        // default path.
        val ns = lookup.nameservers(domain)

        val rows = ArrayList<CheckRow>()

        for (e in edits) {
            // Only added records are checked.
            if (e.mode != EditMode.ADD) continue
            val fq = Zone.fqdn(e.name, domain)
            // The domain's own nameservers are asked only when some are known; an empty list or a
            // null answer falls back to the default lookup.
            var a: Answer = ns.let { if (it.isNotEmpty()) lookup.authoritative(domain, fq, e.type, it) else null }
                ?: lookup.ask(fq, e.type)
            var unconfirmed = false
            // Only a reached but empty answer gets a second lookup; an unreached first answer goes
            // straight to UNKNOWN below.
            if (a.reached && a.of(e.type).isEmpty()) {
                val w = lookup.ask(fq, e.type) // second lookup to confirm "not set"
                when {
                    w.reached && w.of(e.type).isNotEmpty() -> a = w // second lookup sees it
                    // The empty answer becomes UNKNOWN only when a public lookup exists and could
                    // not be reached; otherwise it stays and yields MISSING.
                    lookup.hasPublic && !w.reached -> unconfirmed = true
                    // otherwise the empty answer stands -> MISSING
                }
            }
            val label = when {
                e.type == "A" || e.type == "AAAA" -> "Address of ${Zone.fqdn(e.name, domain)}"
                e.type == "MX" -> "Mail goes to the mail server"
                // Each ADD edit needs at least one value, since first() throws on an empty list.
                e.type == "TXT" && e.values.first().startsWith("v=spf1") -> "SPF"
                e.type == "TXT" && e.values.first().startsWith("v=DMARC1") -> "DMARC"
                e.type == "TXT" && e.values.first().startsWith("v=DKIM1") -> "DKIM (${e.name.substringBefore('.')})"
                e.type == "TXT" && e.values.first().startsWith("v=STSv1") -> "MTA-STS"
                e.type == "TXT" && e.values.first().startsWith("v=TLSRPTv1") -> "TLS reports"
                e.type == "CNAME" -> "${e.name} alias"
                e.type == "SRV" -> "Service ${e.name.substringBefore('.')}"
                e.type == "CAA" -> "Certificate rule (CAA)"
                else -> "${e.type} ${e.name}"
            }
            val want = e.values.map { Zone.norm(e.type, it) }
            if (!a.reached) { rows.add(CheckRow(label, want.first(), CheckState.UNKNOWN, "Could not ask DNS")); continue }
            if (unconfirmed) { rows.add(CheckRow(label, want.first(), CheckState.UNKNOWN, "Couldn't check from this network")); continue }
            // CAA compares on the tag; TXT DKIM on the public key.
            val tag = if (e.type == "CAA") want.map { it.split(' ').getOrNull(1) }.toSet() else null
            val got = a.of(e.type).map { Zone.norm(e.type, it.data) }
                .filter { tag == null || it.split(' ').getOrNull(1) in tag }
            val state: CheckState
            // OK needs every wanted value among those published; extra published values do not
            // matter.
            state = if (want.all { it in got }) CheckState.OK
            else if (got.isEmpty()) CheckState.MISSING
            else if (e.type == "TXT" && want.first().contains("p=") && !e.values.first().startsWith("v=DMARC1")) {
                val wantKey = extractPublicKey(want.first())
                if (got.any { extractPublicKey(it) == wantKey }) CheckState.OK else CheckState.DIFFERENT
            } else CheckState.DIFFERENT
            val s2: String = if (state == CheckState.OK) want.first()
                else got.joinToString(" | ").ifBlank { "Nothing published" }
            rows.add(CheckRow(label, want.first(), state, s2))
        }

        if (!serverIp.isNullOrBlank()) {
            val rev = serverIp.split('.').reversed().joinToString(".") + ".in-addr.arpa"
            val a = lookup.ask(rev, "PTR")
            val got = a.of("PTR").map { it.data.trimEnd('.') }
            val s1 = serverIp + " -> " + mailHost.trimEnd('.')
            val state: CheckState
            state = if (!a.reached) CheckState.UNKNOWN
            else if (got.any { it.equals(mailHost.trimEnd('.'), ignoreCase = true) }) CheckState.OK
            else if (got.isEmpty()) CheckState.MISSING
            else CheckState.DIFFERENT
            val s2: String = got.joinToString(" | ").ifBlank { if (a.reached) "Nothing published" else "Could not ask DNS" }
            rows.add(CheckRow("Reverse DNS (PTR)", s1, state, s2))
        }
        return rows
    }

    private fun extractPublicKey(v: String): String? =
        Regex("p=([A-Za-z0-9+/=]+)").find(v)?.groupValues?.get(1)
}
