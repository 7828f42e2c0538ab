package org.zalvotix.admin.web

/**
 * Navigation, pinning and session policy for the in-app web view.
 */
object WebPolicy {

    enum class Action { STAY, BROWSER }

    /** Reads the page's stored session token, or '' when there is none. */
    const val READ_TOKEN =
        "(function(){try{return sessionStorage.getItem('lp_session')||''}catch(e){return ''}})()"

    /** Ticks a "remember" checkbox once it appears, watching the DOM for up to 15 s. */
    const val REMEMBER_JS =
        "(function(){try{var done=false;function go(){if(done)return;var c=document.querySelector('input[type=checkbox]');if(!c)return;var l=(c.closest('label')||document.body).innerText||'';if(/remember/i.test(l)){done=true;if(!c.checked)c.click()}}go();var o=new MutationObserver(go);o.observe(document.body,{childList:true,subtree:true});setTimeout(function(){o.disconnect()},15000)}catch(e){}})();"

    /** Clicks the login form's SSO button unless auto-SSO is switched off; 1 when clicked. */
    const val SSO_TAP_JS =
        "(function(){try{if(sessionStorage.getItem('lp.noAutoSso')==='1')return 0;var f=document.getElementById('login-form');var b=document.querySelector('.login-card .auth-sso-btn[data-act=\"sso\"]');if(f&&b&&!b.disabled){b.click();return 1}}catch(e){}return 0})()"

    /** 1 when a sign-in screen is visible and no session is stored, else 0. */
    const val SIGNED_OUT_PROBE =
        "(function(){try{if(sessionStorage.getItem('lp.noAutoSso')==='1')return 0;if(sessionStorage.getItem('lp_session'))return 0;function v(e){return !!e&&!!(e.offsetWidth||e.offsetHeight||e.getClientRects().length)}return (v(document.getElementById('login-form'))||v(document.querySelector('[data-act=\"again\"]')))?1:0}catch(e){}return 0})()"

    /** Text length plus count of content elements; 0 means the page is blank. */
    const val BLANK_PROBE =
        "(function(){var b=document.body;if(!b)return 0;return (b.innerText||'').trim().length+b.querySelectorAll('img,canvas,input,button,svg,iframe,video').length})()"

    /**
     * Reloads the page when a fresh copy references scripts the loaded one lacks,
     * at most once every 10 minutes and never while media plays or a field has focus.
     */
    const val STALE_RELOAD_JS =
        "(function(){try{if([].some.call(document.querySelectorAll('video,audio'),function(m){return !m.paused&&!m.ended}))return 0;var a=document.activeElement;if(a&&(a.isContentEditable||/^(INPUT|TEXTAREA|SELECT)\$/.test(a.tagName)))return 0;var k='lp.staleReload';try{if(Date.now()-(+sessionStorage.getItem(k)||0)<600000)return 0}catch(e){return 0}var have={};[].forEach.call(document.scripts,function(x){var v=x.getAttribute('src');if(v)have[v]=1});fetch(location.href.split('#')[0],{cache:'reload',credentials:'include'}).then(function(r){return r.ok&&/html/i.test(r.headers.get('content-type')||'')?r.text():null}).then(function(t){if(!t)return;var d=new DOMParser().parseFromString(t,'text/html');var miss=[].filter.call(d.querySelectorAll('script[src]'),function(x){return !have[x.getAttribute('src')]});if(!miss.length)return;var o=location.origin+'/',js=performance.getEntriesByType('resource').map(function(e){return e.name}).filter(function(n){return n.indexOf(o)===0&&/\\.js([?#]|\$)/.test(n)});return Promise.all(js.map(function(n){return fetch(n,{cache:'reload',credentials:'include'}).catch(function(){})})).then(function(){var e=document.activeElement;if(e&&(e.isContentEditable||/^(INPUT|TEXTAREA|SELECT)\$/.test(e.tagName)))return;try{sessionStorage.setItem(k,String(Date.now()))}catch(x){}location.reload()})}).catch(function(){});return 1}catch(e){}return 0})()"

    const val STALE_AFTER_LOAD_MS = 5000L
    const val STALE_AWAY_MS = 120000L
    const val LOAD_LIMIT_MS = 25000L

    /** normalised scheme://host[:port], or null if not http(s). */
    fun origin(url: String): String? {
        val repr = "^(https?)://([^/?#\\s]+)".toRegex(RegexOption.IGNORE_CASE)
            .find(url.trim()) ?: return null
        val scheme = repr.groupValues[1].lowercase()
        val host = repr.groupValues[2].substringAfterLast('@').lowercase().let {
            if (scheme == "https" && it.endsWith(":443")) it.removeSuffix(":443")
            else if (scheme == "http" && it.endsWith(":80")) it.removeSuffix(":80")
            else it
        }
        return "$scheme://$host"
    }

    /** A certificate fingerprint reduced to lowercase letters and digits, or null if nothing is left. */
    fun normalisedPin(h: String?): String? =
        h?.lowercase()?.filter { it.isLetterOrDigit() }?.takeIf { it.isNotEmpty() }

    /** True when [fingerprint] matches the pin stored for [url]'s origin. */
    fun pinTrusts(url: String, pins: Map<String, String>, fingerprint: String?): Boolean {
        // No origin, no pin, or a pin that normalises to nothing all fail. Both sides are
        // normalised, so "AB:CD" matches "abcd".
        val pinned = normalisedPin(origin(url)?.let { pins[it] }) ?: return false
        return normalisedPin(fingerprint) == pinned
    }

    /**
     * When every existing pin is the same fingerprint, extends it to the https
     * origins of [addresses] that have no pin yet; otherwise returns [pins] as is.
     */
    fun pinsForOwn(addresses: List<String>, pins: Map<String, String>): Map<String, String> {
        // Zero pins or two different normalised fingerprints give null, so [pins] come back
        // unchanged.
        val one = pins.values.mapNotNull { normalisedPin(it) }.distinct().singleOrNull()
            ?: return pins
        // Only new https origins are added, so no existing pin is ever replaced; each gets the
        // normalised form.
        val extra = addresses.mapNotNull { origin(it) }
            .filter { it.startsWith("https://") && !pins.containsKey(it) }
            .associateWith { one }
        return pins + extra
    }

    fun sameOrigin(a: String, b: String): Boolean {
        // A non-http(s) [a] never matches, even when [b] is identical.
        val oa = origin(a) ?: return false
        return oa == origin(b)
    }

    /** Query parameters through which an auth gate carries the return address. */
    private val BACK_PARAMS = setOf("rd", "redirect_uri", "redirect_url", "rd_uri")

    /**
     * A cross-origin page whose return-address parameter points back at [server].
     */
    fun looksLikeGate(server: String, url: String): Boolean {
        val u = origin(url) ?: return false
        // a same-origin page is never a gate
        if (u == origin(server)) return false
        // The fragment is cut off; a URL without '?' yields one empty part, which never matches.
        val query = url.substringAfter('?', "").substringBefore('#')
        for (part in query.split('&')) {
            // Parameter names match case-insensitively; the value is decoded before comparing, so
            // "rd=https%3A%2F%2Fserver%2Fx" counts.
            val name = part.substringBefore('=').lowercase()
            if (name in BACK_PARAMS &&
                sameOrigin(server, decode(part.substringAfter('=', "")))
            ) return true
        }
        return false
    }

    /**
     * The gate origin, or null unless [looksLikeGate].
     */
    fun gateOrigin(server: String, url: String): String? =
        if (looksLikeGate(server, url)) origin(url) else null

    /**
     * How many steps back from [current] reach the nearest history entry that is
     * not blank, not about:, not a gate and not on [authOrigin]; null if none.
     */
    fun backSteps(server: String, history: List<String>, current: Int, authOrigin: String? = null): Int? {
        // Starts at the entry before [current]; accepting history[current - 1] returns 1.
        // [current] 0 gives null, and [current] must not exceed history.size.
        for (i in current - 1 downTo 0) {
            val u = history[i]
            val skip = u.isBlank() || u.startsWith("about:") || looksLikeGate(server, u) ||
                (authOrigin != null && sameOrigin(authOrigin, u))
            if (!skip) return current - i
        }
        return null
    }

    /**
     * Whether a navigation stays in the web view or goes to the system browser.
     */
    fun decide(
        server: String,
        url: String,
        mainFrame: Boolean,
        userTapped: Boolean,
        redirect: Boolean,
        authOrigin: String? = null,
        site: String? = null,
        anySite: Boolean = false,
    ): Action {
        // A URL without ':' gets an empty scheme and goes to the browser.
        val scheme = url.substringBefore(':', "").lowercase()
        // The order matters: in-page schemes are checked before the http(s) test.
        return when {
            // in-page schemes never leave the web view
            scheme in setOf("blob", "data", "about", "javascript") -> Action.STAY
            scheme != "http" && scheme != "https" -> Action.BROWSER
            // Off-origin redirects and script navigations stay so auth flows can finish; only a
            // direct tap leaves.
            mainFrame && !anySite -> when {
                sameOrigin(server, url) -> Action.STAY
                site != null && sameOrigin(site, url) -> Action.STAY
                authOrigin != null && sameOrigin(authOrigin, url) -> Action.STAY
                looksLikeGate(server, url) -> Action.STAY
                site != null && looksLikeGate(site, url) -> Action.STAY
                // off-origin and not a gate: a direct user tap goes to the browser
                userTapped && !redirect -> Action.BROWSER
                else -> Action.STAY
            }
            // sub-frames and anySite-trusted main frames stay
            else -> Action.STAY
        }
    }

    /** Percent-decodes [s] as UTF-8, with '+' read as a space. */
    private fun decode(s: String): String {
        val out = StringBuilder()
        // Consecutive escapes are gathered as bytes and decoded together, so "%C3%A9" becomes one
        // "é"; malformed UTF-8 becomes U+FFFD.
        val bytes = ArrayList<Byte>()
        fun flush() {
            if (bytes.isNotEmpty()) {
                out.append(bytes.toByteArray().decodeToString())
                bytes.clear()
            }
        }
        var i = 0
        while (i < s.length) {
            val c = s[i]
            // The bound requires two characters after '%'; a '%' without two hex digits is copied
            // through literally.
            if (c == '%' && i + 2 <= s.length - 1) {
                val v = s.substring(i + 1, i + 3).toIntOrNull(16)
                if (v != null) { bytes.add(v.toByte()); i += 3; continue }
            }
            // Flushing before each literal character keeps decoded bytes in their original order.
            flush()
            out.append(if (c == '+') ' ' else c)
            i++
        }
        flush()
        return out.toString()
    }

    // ---- the bootstrap -------------------------------------------------

    /** The current bootstrap entry point. */
    const val BOOTSTRAP_PATH = "/lp/app/v1/blank"

    /** The older bootstrap entry point, still recognised. */
    const val LEGACY_BOOTSTRAP_PATH = "/lp/app/v1/capabilities"

    fun bootstrapUrl(origin: String): String =
        origin.trimEnd('/') + BOOTSTRAP_PATH

    fun legacyBootstrapUrl(origin: String): String =
        origin.trimEnd('/') + LEGACY_BOOTSTRAP_PATH

    /**
     * True when [frameUrl] is either bootstrap path on [origin].
     */
    fun isBootstrap(frameUrl: String, origin: String): Boolean {
        val base = origin.trimEnd('/')
        return frameUrl.startsWith(base) &&
            frameUrl.substring(base.length).let {
                it.startsWith(BOOTSTRAP_PATH) ||
                    it.startsWith(LEGACY_BOOTSTRAP_PATH)
            }
    }

    fun isLegacyBootstrap(frameUrl: String): Boolean =
        frameUrl.contains(LEGACY_BOOTSTRAP_PATH)

    /**
     * Script that stores [token] as the page session unless one is already set;
     * null when the token is not in wire form.
     */
    fun sessionScript(token: String): String? {
        // the character set keeps the token safe to splice into the quoted literal
        if (!token.matches(Regex("[A-Za-z0-9._-]{20,4096}"))) return null
        // An existing session is kept here, whereas resignScript always overwrites it.
        return "try{if(!sessionStorage.getItem('lp_session'))" +
            "sessionStorage.setItem('lp_session','$token')}catch(e){}"
    }

    /** nativeToken, normalised to wire form or null — surrounding quotes
     *  are stripped before validation. */
    fun token(raw: String?): String? {
        // Whitespace is trimmed before quotes, so ' "abc…" ' yields abc…. The pattern is the one
        // sessionScript and resignScript check, so a non-null result is always accepted there.
        val t = raw?.trim()?.trim('"') ?: return null
        return if (t.matches(Regex("[A-Za-z0-9._-]{20,4096}"))) t else null
    }

    /** nativeSignedOut, normalised to a boolean. */
    fun signedOutShowing(raw: String?): Boolean =
        raw?.trim()?.trim('"') == "1"

    // ---- the door -------------------------------------------------------

    /**
     * Which panel route the door should replay, or null.
     *
     * The shape check keeps an injected `url` from forking the door.
     */
    fun panelPath(server: String, url: String): String? {
        if (!sameOrigin(server, url)) return null
        val path = "/" + url.substringAfter("://").substringAfter('/', "")
        // App bootstrap routes are never replayed through the door.
        if (path.contains("/lp/app/v1/")) return null
        val clean = path.substringBefore('#')
        // Paths of 200 characters or more, other characters, or any ".." give null.
        return if (clean.length < 200 && clean.all { it.isLetterOrDigit() || it in "/-_.~?=&%" } &&
            ".." !in clean
        ) clean else null
    }

    /** The bare door, or the door carrying [path] as its `to` parameter. */
    fun doorUrl(gate: String, path: String?): String {
        if (path.isNullOrEmpty()) return gate
        // percent-escape the characters that would end or split the parameter
        val wire = buildString {
            // Each '%' is escaped too, so an existing escape is escaped again: "/a%20b?x=1"
            // becomes "/a%2520b%3Fx%3D1".
            for (c in path) when (c) {
                '?', '&', '#', '%', '=' -> append('%').append(c.code.toString(16).uppercase().padStart(2, '0'))
                else -> append(c)
            }
        }
        // The parameter is joined with '&', so [gate] is expected to carry a query already.
        return "$gate&to=$wire"
    }

    /**
     * Pushes [token] into the live page, clears the no-auto-SSO flag, then
     * navigates to [door] or reloads. The script returns 1 on success, 0 on failure;
     * null when the token is not in wire form.
     */
    fun resignScript(token: String, door: String?): String? {
        if (!token.matches(Regex("[A-Za-z0-9._-]{20,4096}"))) return null
        // The door goes through quoted() because it may hold any character; the token is spliced
        // raw because the pattern admits none that could end the literal.
        val landing = if (door != null) "location.assign(${quoted(door)})"
                      else "location.reload()"
        // The flag is removed first so the sign-in scripts, which return 0 while it is '1', can
        // act after the landing. 1 is returned after assign because the script keeps running once
        // navigation starts.
        return "(function(){try{sessionStorage.removeItem('lp.noAutoSso');" +
            "sessionStorage.setItem('lp_session','$token');$landing;return 1}" +
            "catch(e){return 0}})()"
    }

    /**
     * A JS string literal. `<` becomes `\u003c` so the literal cannot close an
     * inline `<script>`.
     */
    private fun quoted(s: String): String =
        "\"" + s.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("<", "\\u003c") + "\""
}
