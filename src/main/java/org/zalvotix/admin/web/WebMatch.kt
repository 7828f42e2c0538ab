package org.zalvotix.admin.web

import java.util.Locale

/**
 * Decides whether the page a user is on can use a saved password, by comparing the page's
 * site with each saved entry's `web` value.
 *
 * Security-critical: every URL/hostname is treated as UNTRUSTED input. Parsing is fail-closed
 * — anything malformed, oversized or otherwise suspicious returns null/false
 * (never a guessed host). Matching rules:
 *  - https: equal registrable domain ("eTLD+1") for real domains, exact host for IPs and
 *    bare hostnames; never cross-real-domain (evil.example ≠ login.twitter.com).
 *  - http: exact host AND exact port AND LAN-only; public http never matches.
 * Hosting-aware: a shared-hosting page (github.io / pages.dev) never matches a sibling.
 */
object WebMatch {

    // Multi-part registrable suffixes — a small embedded approximation of the Public Suffix
    // List so eTLD+1 is right for common cases.
    private val SUFFIX2 = setOf(
        "co.uk","org.uk","ac.uk","gov.uk","me.uk","ltd.uk","plc.uk","net.uk",
        "com.au","net.au","org.au","edu.au","gov.au","co.nz","org.nz","net.nz",
        "co.jp","ne.jp","or.jp","ac.jp","com.br","net.br","org.br",
        "com.cn","net.cn","org.cn","com.hk","com.sg","com.tr","com.mx","com.ar",
        "com.co","com.tw","co.in","net.in","org.in","co.za","co.kr","co.il","co.id",
        "github.io","gitlab.io","pages.dev","workers.dev","netlify.app","vercel.app",
        "herokuapp.com","blogspot.com","azurewebsites.net","cloudfront.net","appspot.com",
        "web.app","firebaseapp.com","onrender.com","fly.dev","repl.co","myshopify.com","wordpress.com",
    )

    /** Extract a normalized host from `site`; null if not a safe host. */
    fun hostOf(site: String): String? {
        var s = site.trim()
        if (s.isEmpty() || s.length > 2000) return null
        if (s.any { it.isWhitespace() || it.code < 0x20 }) return null
        // Reject any "scheme://" where the scheme isn't clearly http(s).
        val sch = Regex("^([A-Za-z][A-Za-z0-9+.-]*)://").find(s)
        if (sch != null) {
            if (sch.groupValues[1].lowercase(Locale.ROOT) !in setOf("http", "https")) return null
            s = s.substring(sch.value.length)
        } else if (s.contains("://") || s.startsWith("//")) return null
        // authority = up to the first / ? #
        var auth = s.substringBefore('/').substringBefore('?').substringBefore('#')
        if (auth.contains('@')) auth = auth.substringAfterLast('@') // userinfo: take host after it
        if (auth.startsWith("[")) return null // IPv6 literals not supported
        val host = auth.substringBefore(':').trimEnd('.').lowercase(Locale.ROOT)
        if (host.isEmpty() || host.length > 253) return null
        if (!host.all { (it in 'a'..'z') || (it in '0'..'9') || it == '-' || it == '.' }) return null
        if (host.startsWith(".") || ".." in host) return null
        return host
    }

    private fun isIpv4(h: String) = Regex("""\d{1,3}(\.\d{1,3}){3}""").matches(h)

    /** LAN / private host. */
    fun isPrivateHost(host: String): Boolean {
        val h = host.lowercase(Locale.ROOT)
        if (h.endsWith(".internal") || h.endsWith(".lan") || h.endsWith(".local")) return true
        if (!isIpv4(h)) return false
        val p = h.split('.').map { it.toInt() }
        if (p.any { it > 255 }) return false
        return p[0] == 10 || (p[0] == 172 && p[1] in 16..31) || (p[0] == 192 && p[1] == 168) || (p[0] == 100 && p[1] in 64..127)
    }

    /** Authority = (host, port) for exact-port comparison on http. */
    fun authorityOf(site: String): Pair<String, Int>? {
        val host = hostOf(site) ?: return null
        val t = site.trim()
        val https = t.startsWith("https://", true)
        var auth = t.substringAfter("://", t).substringBefore('/').substringBefore('?').substringBefore('#')
        if (auth.contains('@')) auth = auth.substringAfterLast('@')
        val port = if (auth.contains(':')) { val p = auth.substringAfter(':').toIntOrNull() ?: return null; if (p !in 1..65535) return null; p } else { if (https) 443 else 80 }
        return host to port
    }

    private fun isHttp(url: String) = url.trim().startsWith("http://", true)

    /** The page's comparable host, or null if the page isn't allowed (http on a non-LAN host). */
    fun pageHost(url: String, privateHosts: Set<String> = emptySet()): String? {
        if (url.trim().startsWith("https://", true)) return hostOf(url)
        if (!isHttp(url)) return null
        val h = hostOf(url) ?: return null
        // LAN-only: private by name and an explicitly trusted internal host.
        return if (isPrivateHost(h) && h in privateHosts) h else null
    }

    /** Registrable domain ("eTLD+1"); for IPs/hostnames there's no eTLD+1. */
    fun registrable(host: String): String {
        if (isIpv4(host)) return host
        val l = host.split('.')
        if (l.size <= 2) return host
        val two = l.takeLast(2).joinToString(".")
        return if (two in SUFFIX2) l.takeLast(3).joinToString(".").let { if (l.size >= 3) it else host }
        else two
    }

    fun matches(pageUrl: String, saved: String, privateHosts: Set<String> = emptySet()): Boolean {
        val p = pageHost(pageUrl, privateHosts) ?: return false // disallowed (e.g. public http) → never
        if (isHttp(pageUrl)) {
            // http: require identical authority (host + port).
            val pa = authorityOf(pageUrl) ?: return false
            return pa == authorityOf(saved)
        }
        // https page.
        val s = hostOf(saved) ?: return false
        if (isIpv4(p) || isIpv4(s)) return p == s // IPs: exact only, never cross
        if (p.contains('.') && s.contains('.')) return registrable(p) == registrable(s)
        return p == s // bare hostnames (no public registrable domain): exact only
    }

    /** True if the current page should fill an entry whose `web` is any of `saved` (its aliases). */
    fun matchesAny(pageUrl: String, saved: List<String>, privateHosts: Set<String> = emptySet()): Boolean =
        saved.any { matches(pageUrl, it, privateHosts) }

    /**
     * The http(s)://host[:port] origin of `url`. Reuses pageHost() as the same safety gate
     * (https, or http on a LAN host; never public http). Null when not allowed.
     */
    fun originOf(url: String, privateHosts: Set<String> = emptySet()): String? {
        pageHost(url, privateHosts) ?: return null
        val m = Regex("^(https?)://(?:[^/?#\\s]*@)?([^/?#@\\s]+)", RegexOption.IGNORE_CASE).find(url.trim()) ?: return null
        var scheme = m.groupValues[1].lowercase(Locale.ROOT)
        var hostPort = m.groupValues[2].lowercase(Locale.ROOT)
        // Drop the scheme's DEFAULT port so the origin is canonical.
        if (scheme == "https" && hostPort.endsWith(":443")) hostPort = hostPort.removeSuffix(":443")
        if (scheme == "http" && hostPort.endsWith(":80")) hostPort = hostPort.removeSuffix(":80")
        // Keep a non-default port.
        return "$scheme://$hostPort"
    }
}
