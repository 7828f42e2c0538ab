package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.alphavps.SessionPage
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.web.FillPage
import org.zalvotix.admin.web.WebFiller
import org.zalvotix.admin.web.WebMatch
import org.zalvotix.admin.web.WebPolicy

/**
 * Signs in on a host's protective Authelia gate from the saved sign-in for that site,
 * at most once per interval, supplies a one-time code on the second step, and keeps a
 * sign-in typed on the gate once it is accepted.
 */
class GateSignIn(
    private val page: FillPage,
    /** The reel's own page; a redirect from it onto a gate marks that gate. */
    start: String?,
    /** The reel's person (vault user id); a record is filled only for this person. */
    private val person: () -> String,
    /** The host's known protective gate (the stored link's origin), to recognise it
     *  even on the first page before any step-up redirect. */
    private val knownGate: () -> String?,
    /** The saved sign-in for a gate page (its web match), or null when none is stored. */
    private val saved: (gateUrl: String) -> Pair<String, String>?,
    /** Keep what was typed on a protective gate as an ordinary saved sign-in (the
     *  user, password, and gate origin). Returns true only when kept. It is reached
     *  only after the sign-in was accepted or verified. */
    internal val keep: (user: String, pass: String, gate: String) -> Boolean,
    /** Whether the gate accepts the typed user and password; asked with the page the
     *  browser left the gate for, when Authelia's own answer was not seen. */
    internal val verify: suspend (user: String, pass: String, gate: String) -> Boolean = { _, _, _ -> false },
    /** Run a lookup off the caller's thread; the fill never waits on it. */
    private val background: (suspend () -> Unit) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
    internal val log: (String) -> Unit = {},
    /** Called once a typed sign-in was kept; runs inside [background]. */
    internal val kept: () -> Unit = {},
    /** A one-time code for the second-step page, or null when none is offered.
     *  Called only inside [background]. */
    private val code: (url: String) -> String? = { null },
    /** Called on every pass that sees a protective gate's page; a throw is ignored. */
    private val onGate: () -> Unit = {},
) {
    // Guards the state below, which tick, page.eval callbacks and background lookups share.
    private val lock = Any()
    private var own: String? = start
    // Per gate: the last first-step attempt, and the last refusal or unanswered attempt.
    private val tried = HashMap<String, Long>()
    private val refused = HashMap<String, Long>()
    private var busy = false
    private var pending: String? = null
    private var pendingOrigin: String? = null

    /** The gate origin whose sign-in is in flight (and may rely on the page's quiet). */
    @Volatile
    var working: String? = null
        private set

    private var sentAt = 0L
    private var target: String? = null
    private var seenUser: String? = null
    private var seenPass: String? = null

    /** Authelia accepted the typed pair. Set and cleared only under [lock]. */
    private var seenOk = false
    private var seenGate: String? = null

    /** The gate origin whose sign-in was accepted or is being kept; capture stops there. */
    private var keptFor: String? = null
    private var hasSaved: Boolean? = null // whether this gate already had a kit sign-in when touched
    private val tried2 = HashMap<String, MutableList<Long>>() // gate -> recent second-step attempt times
    private val noCode = HashMap<String, Long>() // gate -> cool-down after the vault offered no code

    companion object {
        // Five minutes between first-step attempts on a gate, and after a refusal.
        const val RETRY_MS = 5L * 60_000L
        // How long an in-flight attempt waits for Authelia's outcome before it is given up.
        const val ANSWER_MS = 12_000L
        /** Never send a second code for the same gate within this window. */
        const val CODE_MS = 30_000L
        /** After the vault offers no code, do not re-prompt for this long. */
        const val NO_CODE_MS = 10_000L

        /** The quoted JS literal of [s], so no value is spliced raw into a script. */
        private fun lit(s: String): String = WebFiller.js(s)

        /** Installs, once per page, a capture of the user and password typed on [origin]
         *  and of whether Authelia's first factor answered OK; returns them as JSON and
         *  clears the password once accepted. Top-level and same-origin only; a fault
         *  returns an empty string. */
        fun CAPTURE_JS(origin: String): String =
            "(function(O){try{if(window.top!==window.self||location.origin!==O)return '';" +
            "var c=window.__lpCap;if(!c){c=window.__lpCap={u:'',p:'',ok:false};" +
            "document.addEventListener('input',function(e){var t=e.target;if(!t||t.tagName!=='INPUT')return;" +
            "if(t.type==='password')c.p=t.value;else if(t.type==='text'||t.type==='email'||/user/i.test(t.id+' '+t.name+' '+(t.autocomplete||'')))c.u=t.value},true);" +
            "var X=XMLHttpRequest.prototype,op=X.open,sd=X.send;" +
            "X.open=function(m,u){this.__lpFF=/\\/api\\/firstfactor(\\?|\$)/.test(String(u));return op.apply(this,arguments)};" +
            "function okOf(v){try{if(typeof v==='string')v=JSON.parse(v);return !!v&&v.status==='OK'}catch(e){return false}}" +
            "X.send=function(){var x=this;if(x.__lpFF)x.addEventListener('readystatechange',function(){try{if(x.readyState===4&&x.status===200&&okOf(x.response))c.ok=true}catch(e){}});return sd.apply(this,arguments)};" +
            "var F=window.fetch;if(F)window.fetch=function(i,o){var p=F.apply(this,arguments);try{var u=typeof i==='string'?i:(i&&i.url)||'';" +
            "if(/\\/api\\/firstfactor(\\?|\$)/.test(u))p.then(function(r){if(r.status===200)r.clone().text().then(function(t){if(okOf(t))c.ok=true})})}catch(e){}return p}}" +
            "var a=JSON.stringify({u:c.u,p:c.p,ok:c.ok});if(c.ok){c.p='';c.ok=false}return a}catch(e){return ''}})(" +
            lit(origin) + ")"

        /** POST a one-time code to Authelia's TOTP endpoint on [origin], with [target] as
         *  its optional destination; the bounded outcome is left for [READ_JS]. */
        fun SECOND_JS(origin: String, code: String, target: String?): String =
            "(function(o,c,t){try{if(location.origin!==o)return 'wrong';if(!/^[0-9]{6,8}\$/.test(c))return 'err';window.__lpSso=null;" +
            "var b={token:c};if(t){b.targetURL=t}" +
            "fetch('/api/secondfactor/totp',{method:'POST',credentials:'same-origin'," +
            "headers:{'Content-Type':'application/json','Accept':'application/json'},body:JSON.stringify(b)})" +
            ".then(function(r){return r.text().then(function(x){window.__lpSso=JSON.stringify({s:r.status,b:x.slice(0,400)})})})" +
            ".catch(function(){window.__lpSso=JSON.stringify({s:0,b:''})});" +
            "return 'sent'}catch(e){return 'err'}})(" +
            lit(origin) + "," + lit(code) + "," + (if (target == null) "null" else lit(target)) + ")"

        /** Read-and-clear the bounded outcome of the one signed sign-in. */
        fun READ_JS(origin: String): String =
            "(function(O){if(location.origin!==O)return '';var v=window.__lpSso;if(v){window.__lpSso=null}return v||''})(" +
            lit(origin) + ")"

        /** Move the page to [to] only when that is still the origin the action belongs
         *  to (a scheme+origin compare, done in the page). */
        fun GO_JS(origin: String, to: String): String =
            "(function(O,T){if(location.origin===O)location.replace(T)})(" + lit(origin) + "," + lit(to) + ")"

        /** Reload the page only when that is still the origin being worked on, so a stale
         *  action is a no-op instead of a reload on whatever page is now shown. */
        fun RELOAD_JS(origin: String): String =
            "(function(O){if(location.origin===O)location.reload()})(" + lit(origin) + ")"

    }

    fun quietOn(url: String): Boolean {
        // True only while a sign-in is in flight on this URL's origin.
        val w = working ?: return false
        return WebPolicy.origin(url) == w
    }

    /**
     * The protective-gate origin a page is showing, or null. An https origin counts
     * when the reel's own page redirects onto it (a step-up), or when it is the host's
     * known gate origin and not the reel's own.
     */
    fun gateOf(url: String): String? {
        val o = WebPolicy.origin(url) ?: return null
        // Only https origins count as a gate.
        if (!o.startsWith("https://")) return null
        val back = own
        // A step-up from the reel's own page onto this origin.
        if (back != null && WebPolicy.gateOrigin(back, url) != null) return o
        // The host's known protective gate (its stored link's exact origin). Refuse a
        // degenerate case where that known gate IS the reel's own origin.
        val k = knownGate()?.let { WebPolicy.origin(it) }
        if (k != null && k == o && o != back?.let { WebPolicy.origin(it) }) return o
        return null
    }

    /** One pass: run a prepared script, else check the page and start a bounded lookup. */
    fun tick() {
        val run = synchronized(lock) {
            var script = pending
            pending = null
            // A script prepared for a gate is dropped when the page has since moved to another
            // origin (or has no address); working is cleared so a later pass can start again.
            if (script != null && WebPolicy.origin(page.address ?: "") != pendingOrigin) {
                script = null; working = null
            }
            script
        }
        if (run != null) {
            page.eval(run) { raw ->
                synchronized(lock) {
                    if (SessionPage.unwrap(raw) != "sent") {
                        log("gate sign-in: the page was not ready"); working = null
                    }
                }
            }
            return
        }
        val url = page.address ?: return
        val gate = gateOf(url)
        if (gate == null) {
            // Not on a protective gate: end the quiet window and offer a typed sign-in
            // for keeping.
            leftGate(url); return
        }
        runCatching { onGate() }
        if (isSecondStep(url)) { secondTick(url, gate); return }
        // Sent on every pass until this gate's sign-in is kept; the script itself installs its
        // listeners once per page.
        if (keptFor != gate) page.eval(CAPTURE_JS(gate), { seen(gate, it) })
        // Read an in-flight outcome BEFORE throttling.
        val t = now()
        synchronized(lock) {
            if (busy) return
            if (working == gate) {
                page.eval(READ_JS(gate)) { r -> answer(gate, r) }
                // After ANSWER_MS (12 s) without an outcome the attempt ends and counts as a
                // refusal, so the gate is not tried again for RETRY_MS (5 min).
                if (t - sentAt > ANSWER_MS) { log("gate sign-in: no answer from Authelia"); working = null; refused[gate] = t }
                return
            }
            if (t - (tried[gate] ?: 0L) < RETRY_MS) return
            // Long.MIN_VALUE / 2 rather than Long.MIN_VALUE as the "never refused" default, so t
            // minus it stays positive instead of overflowing to a negative number that would
            // always look recent.
            if (t - (refused[gate] ?: (Long.MIN_VALUE / 2)) < RETRY_MS) return
            // tried, busy and working are set before the lookup starts, so passes that arrive
            // while it runs neither repeat nor overlap it.
            tried[gate] = t; busy = true; working = gate
            target = backTo(url, gate)
        }
        background {
            val cred = try { saved(url) } catch (_: Exception) { null }
            synchronized(lock) {
                busy = false
                // Recorded for keepTyped: a gate with a saved sign-in that was never refused does
                // not take a typed pair.
                hasSaved = cred != null
                // A saved sign-in is filled ONLY for the reel's person; one stored for a
                // different person is never offered, so it can never be auto-signed-in.
                if (cred == null || !cred.first.equals(person(), ignoreCase = true)) {
                    working = null
                    if (cred != null) log("gate sign-in: the saved sign-in is not this person's")
                    return@background
                }
                pending = SsoScript.start(gate, cred.first, cred.second, target)
                pendingOrigin = gate
                // Timed from when the script is prepared, not when the page runs it.
                sentAt = now()
                log("gate sign-in: signing in on " + WebMatch.hostOf(gate))
            }
        }
    }

    private fun isSecondStep(url: String): Boolean {
        val p = url.substringAfter("://").substringAfter('/', "").substringBefore('?')
        return p.trimEnd('/').endsWith("2fa/one-time-password")
    }

    /** On a second-step page, send a one-time code with one POST, at most three tries
     *  per five minutes and one per code window. */
    private fun secondTick(url: String, gate: String) {
        val t = now()
        synchronized(lock) {
            if (busy) return
            if (working == gate) {
                page.eval(READ_JS(gate)) { r -> answer(gate, r) }
                if (t - sentAt > ANSWER_MS) { log("gate sign-in: no answer from Authelia"); working = null }
                return
            }
            if (t - (noCode[gate] ?: (Long.MIN_VALUE / 2)) < NO_CODE_MS) return
            val tries = tried2.getOrPut(gate) { mutableListOf() }
            // Only tries from the last RETRY_MS count: at most three in five minutes, each at
            // least CODE_MS (30 s) after the previous one.
            tries.removeAll { t - it > RETRY_MS }
            if (tries.size >= 3) return
            if (tries.lastOrNull()?.let { t - it < CODE_MS } == true) return
            tries.add(t); busy = true; working = gate
            target = backTo(url, gate) // a deep app link still lands right after the code step
        }
        background {
            val c = try { code(url) } catch (_: Exception) { null }
            synchronized(lock) {
                busy = false
                if (c == null) {
                    // A lookup that gave no code does not use up one of the three tries; it only
                    // pauses prompting for NO_CODE_MS.
                    working = null; tried2[gate]?.removeLastOrNull(); noCode[gate] = now(); return@background
                }
                pending = SECOND_JS(gate, c, target)
                pendingOrigin = gate
                sentAt = now()
                log("gate sign-in: sending the code from LibreVault")
            }
        }
    }

    private fun answer(gate: String, raw: String?) {
        val r = SessionPage.unwrap(raw)
        // An empty read means no outcome yet; working stays set and the next pass reads again.
        if (r.isNullOrEmpty()) return
        val reply = SsoScript.parse(raw)
        var go: String? = null
        synchronized(lock) {
            // An outcome arriving after a timeout, or for another gate, is ignored.
            if (working != gate) return
            working = null
            when (reply) {
                // Accepted: clear the refusal and stop capturing on this gate.
                SsoScript.Reply.Ok -> { refused.remove(gate); keptFor = gate }
                // The first factor passed; the second step follows on this gate.
                SsoScript.Reply.Second -> keptFor = gate
                else -> refused[gate] = now() // never hammer a rejected sign-in
            }
            go = target
        }
        when (reply) {
            SsoScript.Reply.Ok -> {
                // Go to the redirect Authelia returned when it leads back to the gate's own
                // site, else to the saved target; with no redirect, reload the gate.
                val dest = redirectOf(r)?.let { rd ->
                    (if (backTo(rd, gate) != null) rd else null) ?: go
                }
                log("gate sign-in: signed in" +
                    if (dest == null) ", Authelia asks for its second step" else "")
                page.eval(if (dest != null) GO_JS(gate, dest) else RELOAD_JS(gate)) { }
            }
            // Reload so the page shows the second step.
            SsoScript.Reply.Second -> { log("gate sign-in: Authelia asks for its second step")
                page.eval(RELOAD_JS(gate)) { } }
            SsoScript.Reply.Refused -> log("gate sign-in: Authelia did not accept the saved sign-in")
            SsoScript.Reply.Stop -> log("gate sign-in: Authelia asked to wait")
            SsoScript.Reply.Other -> log("gate sign-in: no clear answer")
        }
    }

    /**
     * Take in the capture's JSON: the typed user and password and whether Authelia
     * accepted them; an accepted pair is kept at once.
     */
    private fun seen(gate: String, raw: String?) {
        val r = SessionPage.unwrap(raw) ?: return
        // A capture fault returns an empty string and non-JSON replies are dropped here.
        val o = runCatching { appJson.parseToJsonElement(r) as? JsonObject }.getOrNull() ?: return
        val u = (o["u"] as? JsonPrimitive)?.contentOrNull ?: ""
        val p = (o["p"] as? JsonPrimitive)?.contentOrNull ?: ""
        val ok = (o["ok"] as? JsonPrimitive)?.booleanOrNull == true
        synchronized(lock) {
            // Empty values never overwrite earlier ones; the capture clears its password after
            // acceptance, and later passes send it back empty.
            if (u.isNotEmpty()) seenUser = u
            if (p.isNotEmpty()) seenPass = p
            seenGate = gate
            if (ok) seenOk = true
        }
        // Authelia accepted this pair: keep it without asking again.
        if (ok) keepTyped(verified = true)
    }

    private fun leftGate(url: String) {
        // Off the gate: end a quiet window with nothing pending, remember the page,
        // offer the typed pair for keeping, then forget it.
        synchronized(lock) { if (working != null && pending == null) working = null; own = url }
        keepTyped(verified = false, back = url)
        // The typed pair is forgotten on every pass off the gate, whether or not it was kept.
        synchronized(lock) { seenUser = null; seenPass = null; seenOk = false; seenGate = null }
    }

    /** Claim the typed pair under the lock, so an accepted sign-in and leaving the gate
     *  never both keep it; a pair Authelia accepted is kept as is, otherwise the gate
     *  is asked first. */
    private fun keepTyped(verified: Boolean, back: String? = null) {
        val (u, p, g) = synchronized(lock) {
            // A pair Authelia already accepted is kept as verified even when this call came from
            // leaving the gate; the lock is re-entrant, so the nested call can take it again.
            if (!verified && seenOk) { keepTyped(true); return }
            val st = seenUser ?: return
            val sp = seenPass ?: return
            val sg = seenGate ?: return
            // The password and the accepted flag are cleared before the checks below, so a pair
            // turned down here is never offered a second time.
            seenOk = false; seenPass = null
            if (keptFor == sg) return
            // A gate with a saved sign-in that was never refused needs no typed pair.
            if (hasSaved == true && refused[sg] == null) return
            if (!st.equals(person(), ignoreCase = true)) return  // not this reel's person
            // An unverified pair is only checked against a return page on the gate's own domain;
            // this is what makes back!! non-null below.
            if (!verified && (back == null || backTo(back, sg) == null)) return
            // Claimed before the background work, so a second call stops at the keptFor check;
            // failure paths below release the claim for this gate only.
            keptFor = sg
            Triple(st, sp, sg)
        }
        background {
            // Verification asks the gate with the page the browser returned to.
            val good = if (verified) true else try { verify(u, p, back!!) } catch (_: Exception) { false }
            if (!good) {
                log("gate sign-in: what was typed was not taken by Authelia; nothing kept")
                synchronized(lock) { if (keptFor == g) keptFor = null }
                return@background
            }
            val ok = try { keep(u, p, g) } catch (_: Exception) { false }
            log(if (ok) "gate sign-in: the sign-in typed on ${WebMatch.hostOf(g)} is kept in LibreVault"
                else "gate sign-in: LibreVault could not keep the typed sign-in now")
            // On a failed keep the claim is released so a later accepted pair can be offered
            // again.
            if (ok) runCatching { kept() } else synchronized(lock) { if (keptFor == g) keptFor = null }
        }
    }

    /** The return target carried in an Authelia URL's `rd` parameter, or the URL itself
     *  when it is off the gate, bounded to the same host family as the gate; null when
     *  there is no usable target. */
    private fun backTo(url: String, gate: String): String? {
        val q = url.substringAfter('?', "").substringBefore('#')
        // The first rd parameter, name matched case-insensitively; with none, the URL itself when
        // it is off the gate.
        val rd = q.split('&').firstOrNull { it.substringBefore('=').lowercase() == "rd" }
            ?.substringAfter('=', "")?.let(::decode)
            ?: url.takeIf { WebPolicy.origin(it) != gate }
            ?: return null
        val host = WebMatch.hostOf(rd) ?: return null
        val gh = WebMatch.hostOf(gate) ?: return null
        // Only an https target on the gate's own registrable domain.
        return rd.takeIf {
            // Capped at 2000 characters and https only.
            it.startsWith("https://") && it.length <= 2000 &&
                WebMatch.registrable(host) == WebMatch.registrable(gh)
        }
    }

    /** The `data.redirect` Authelia handed back for a one-factor sign-in, pulled
     *  from the bounded SsoScript envelope ({s,b}); null unless it parses cleanly. */
    private fun redirectOf(envelope: String): String? = try {
        // b holds at most 400 characters of the body, so a cut-off body fails to parse and yields
        // null.
        val good = ((appJson.parseToJsonElement(envelope) as? JsonObject)?.get("b")
            as? JsonPrimitive)?.contentOrNull
        if (good == null) null
        else ((appJson.parseToJsonElement(good) as? JsonObject)?.get("data") as? JsonObject)
            ?.get("redirect")
            ?.let { it as? JsonPrimitive }?.contentOrNull
    } catch (_: Throwable) { null }

    /** Minimal percent-decode for the rd parameter; on a fault the input comes back as is. */
    private fun decode(s: String): String = try {
        val b = ArrayList<Byte>(); val sb = StringBuilder()
        fun flush() { if (b.isNotEmpty()) { sb.append(b.toByteArray().decodeToString()); b.clear() } }
        var i = 0
        while (i < s.length) {
            when {
                // Needs two characters after '%'; a bad hex pair throws, and the catch returns the
                // input unchanged. Bytes are gathered until a plain character so a multi-byte
                // UTF-8 sequence decodes as one, e.g. "%C3%A9" gives "é".
                s[i] == '%' && i + 2 < s.length -> { b.add(s.substring(i + 1, i + 3).toInt(16).toByte()); i += 3 }
                else -> { flush(); sb.append(if (s[i] == '+') ' ' else s[i]); i++ }
            }
        }
        flush(); sb.toString()
    } catch (_: Throwable) { s }
}
