package org.zalvotix.admin.domains

import java.security.SecureRandom

/**
 * Читалка DNS поверх [DnsNet] со встроенным переключением UDP → TCP по TC.
 * Умеет спрашивать и авторитетные серверы напрямую, без рекурсии.
 */
class DnsLookup(
    private val net: DnsNet,
    private val timeoutMs: Int = 3000,
    /**
     * Публичный резолвер. Если задан, его спрашивают первым, когда сервер не указан явно.
     */
    private val publicDns: PublicDns? = null,
) {
    val hasPublic get() = publicDns != null

    private val random = SecureRandom()
    /**
     * A DNS message ID is 16 bits, so the range is 0..65535. A fresh random ID is used for every
     * query.
     */
    private fun id(): Int = random.nextInt(0x10000)

    /**
     * Вопрос указанному серверу либо, если сервер не задан, публичному резолверу,
     * а затем системным резолверам по порядку. NXDOMAIN — тоже ответ.
     */
    fun ask(name: String, type: String, server: String? = null, recurse: Boolean = true): Answer {
        if (server == null) {
            // The public resolver's answer is returned unfiltered. If it gives null, the query
            // falls through to the system resolvers.
            publicDns?.ask(name, type)?.let { return it }
        }
        val servers = server?.let { listOf(it) } ?: net.systemResolvers()
        for (s in servers) {
            val q = DnsWire.query(id(), name, type, recurse)
            var raw = net.exchange(s, q, false, timeoutMs)
            var r = raw?.let { DnsWire.parse(it) }
            // Ответ не влез в UDP (TC=1) — переспрашиваем по TCP.
            // Если TCP не помог, остаётся прежний ответ.
            if (r != null && r.truncated) {
                raw = net.exchange(s, q, true, timeoutMs)
                r = raw?.let { DnsWire.parse(it) } ?: r
            }
            // Any other rcode, or no parseable reply, moves on to the next resolver.
            if (r != null && (r.rcode == 0 || r.rcode == 3)) {
                // При публичном резолвере отбрасываем A/AAAA с локальными адресами, см. PublicDns.isLocal.
                val ans: List<DnsRecord> = if (server == null && publicDns != null) {
                    // Only A and AAAA records are filtered. Other record types are always kept.
                    r.answers.filter { (it.type != "A" && it.type != "AAAA") || !PublicDns.isLocal(it.data) }
                } else r.answers
                // После фильтрации ничего не осталось — пробуем следующий резолвер.
                if (server == null && publicDns != null && ans.isEmpty() && r.answers.isNotEmpty()) continue
                return Answer(true, r.rcode, ans)
            }
        }
        // reached=false and rcode -1 mean no resolver gave a usable reply.
        return Answer(false, -1, emptyList())
    }

    /**
     * NS-записи домена: без завершающей точки, без повторов, по алфавиту.
     */
    fun nameservers(domain: String): List<String> {
        return ask(domain, "NS").of("NS")
            .map { it.data.trim('.') }
            .distinct().sorted()
    }

    /** Есть ли у домена DS; null — если ни один резолвер не ответил. */
    fun hasDs(domain: String): Boolean? {
        val a = ask(domain, "DS")
        return if (!a.reached) null else a.of("DS").isNotEmpty()
    }

    /**
     * Авторитетный опрос напрямую — на адреса НС, без рекурсии. Показывает не то,
     * что знает резолвер, а то, что сейчас отдаёт сам сервер.
     */
    fun authoritative(domain: String, name: String, type: String, ns: List<String> = nameservers(domain)): Answer? {
        for (host in ns) {
            // Адреса IPv4 раньше IPv6.
            val ips = net.addressesOf(host).sortedBy { it.contains(':') }
            for (ip in ips) {
                // With an explicit server, the public resolver and local-address filtering are
                // skipped.
                val a = ask(name, type, server = ip, recurse = false)
                if (a.reached) return a // первый ответивший НС
            }
        }
        // Returns null when the NS list is empty or no address answered.
        return null
    }

}
