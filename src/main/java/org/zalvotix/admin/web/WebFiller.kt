package org.zalvotix.admin.web

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.vpn.VaultWebLogin

/**
 * The per-page auto-fill state machine: ask the vault on the open
 * page's own URL, keep answering the sign-in sequence (username ->
 * password -> code) page by page, and turn the whole dance into the
 * state [bar] draws.
 *
 * The vault is asked off the UI thread; an answer only lands when the
 * page is still the page that asked, and nothing lands after [close].
 */
class WebFiller(
    private val vault: FillVault,
    private val page: FillPage,
    /** Runs `work` off the UI thread. */
    private val background: (work: () -> Unit) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
    /** The hosts treated as private. Re-read on every check. */
    private val privateHosts: () -> Set<String> = { emptySet() },
    private val log: (String) -> Unit = {},
    /** Pages the filler stays silent on. */
    private val quiet: (url: String) -> Boolean = { false },
) {
    /** What the "sign in with LibreVault" banner shows over the page. */
    var bar by mutableStateOf<FillBar>(FillBar.None)
        private set

    /** Guards the page state below. */
    private val lock = Any()

    private var site: String? = null
    private var lookup: FillLookup? = null
    private var lookupAt = 0L
    /** The key the lookup was made for: the origin on plain http, the
     *  page host otherwise. */
    private var lookupHost: String? = null
    private var busy = false
    /** The login id the user picked by hand on this page, so a page
     *  with two accounts doesn't fill with whichever sorted first. */
    private var chosen: String? = null
    private var hidden = false
    private val sent = HashMap<String, Long>()
    private var lastSent = 0L
    private var announcedAt = 0L
    /** How long a login is announced before the first fill is sent. */
    internal var announceMs = ANNOUNCE_MS
    /** The step the last send answered. */
    private var lastStep: String? = null
    private var signedIn: VaultWebLogin? = null
    /** The completed fill, armed under the lock, pressed by the next
     *  tick outside it. */
    private var pending: String? = null
    private var pendingOrigin: String? = null
    private var noneSince = 0L
    private var gone = false

    /** The host of the page LibreWeb is showing right now. */
    val siteHost: String? get() = page.address?.let { WebMatch.hostOf(it) }

    /** Debug trail, one line per change of the thing it says, named by
     *  the host so two open tabs' lines tell themselves apart. */
    private var said: String? = null
    private fun say(host: String?, what: String) {
        val m = "${host ?: "?"}: $what"
        // A message is logged only when it changes, and a throwing logger cannot break a tick.
        if (m == said) return
        said = m
        runCatching { log("sign-in filler: $m") }
    }

    private fun kindOf(l: FillLookup?) = when (l) {
        null -> "not asked yet"
        FillLookup.Absent -> "no LibreVault on this device"
        FillLookup.Locked -> "LibreVault is locked"
        FillLookup.Failed -> "LibreVault gave no answer, or refused"
        is FillLookup.Matches -> "LibreVault has ${l.logins.size} login(s) for this page"
    }

    /** Drop every tell for the current page (call with the lock held). */
    private fun reset() {
        lookup = null; chosen = null; hidden = false
        sent.clear(); lastSent = 0L; announcedAt = 0L
        lastStep = null; signedIn = null; pending = null; pendingOrigin = null; noneSince = 0L
        // A lookup still in flight for the old key cannot land, because its key check fails.
        busy = false
        bar = FillBar.None
    }

    /** The user picked which account ([id]) a band listed. Ignored
     *  when no such login was offered. Picking also lifts a hidden
     *  prompt. */
    fun pick(id: String) {
        synchronized(lock) {
            val l = lookup as? FillLookup.Matches ?: return
            val login = l.logins.firstOrNull { it.id == id } ?: return
            // Clearing sent makes the picked account fill from whatever step the page shows now.
            chosen = id; sent.clear(); lastSent = 0L; hidden = false
            // After a sign-in, the picked account is offered as the next one.
            bar = if (signedIn != null) {
                val next = FillBar.Next(login)
                // The Next offer is made once, and the signed-in state is left behind.
                signedIn = null
                next
            } else FillBar.Working(login)
        }
    }

    /** The user declined the prompt: mute it for this page. */
    fun hide() = synchronized(lock) { hidden = true; bar = FillBar.None }

    /** The screen left the page. Callbacks that land after this do
     *  nothing. */
    fun close() = synchronized(lock) { gone = true; pending = null; reset() }

    /** One check of the page. Nothing here schedules the next check. */
    fun tick() {
        // 0. Press an armed fill, and only if the page still shows the
        //    origin the fill was built for.
        val arrested = synchronized(lock) {
            if (gone) return
            // The armed fill is taken and cleared in one step under the lock, so each one is
            // pressed at most once, even when the origin check drops it.
            val a = pending.also { pending = null }
            // An armed fill is dropped when the page has moved to another origin since it was
            // built. Clearing sent lets every step be filled again on the new page instead of
            // reading as already tried.
            if (a != null && WebMatch.originOf(page.address.orEmpty(), privateHosts()) != pendingOrigin) {
                sent.clear()
                null
            } else a
        }
        if (arrested != null) {
            val host = WebMatch.hostOf(page.address.orEmpty())
            page.eval(arrested) { raw ->
                val s = (raw ?: "").replace("\\\"", "\"")
                say(host, if (s.contains("\"ok\":true")) "filled, and the page's own button pressed"
                          else "the fill did not go in (${Regex("\"why\"\\s*:\\s*\"([a-z]+)\"").find(s)?.groupValues?.get(1) ?: "no answer from the page"})")
            }
            // A tick that pressed a fill does nothing else; the page is probed again only on the
            // next tick, once it has had time to react.
            return
        }
        synchronized(lock) {
            // One question at a time; a later tick retries.
            if (busy) return
            val url = page.address
            val host = url?.let { WebMatch.pageHost(it, privateHosts()) }
            if (url == null || host == null) {
                // State is dropped once, on the first tick without a usable address.
                if (site != null) { site = null; reset() }
                return
            }
            // A quiet page gets no bar.
            if (quiet(url)) { bar = FillBar.None; return }
            val plain = url.trim().startsWith("http://", ignoreCase = true)
            // The per-page key: the origin on plain http, the
            // registrable domain otherwise.
            val reg = if (plain) WebMatch.originOf(url, privateHosts()) ?: host else WebMatch.registrable(host)
            // A new key wipes everything learned on the old page before the new key is stored.
            if (reg != site) { reset(); site = reg }

            // 1. No lookup yet, one for another key, or a stale one: ask the vault.
            val t = now()
            // The lookup is redone for a new key or once it is older than LOOKUP_MS. Example:
            // answered at t=10000, a tick at t=13001 asks again.
            val stale = lookup == null || lookupHost != (if (plain) reg else host) ||
                t - lookupAt > LOOKUP_MS
            if (stale) {
                busy = true
                background {
                    // Any exception counts as Failed, so the callback still runs and busy is
                    // released.
                    val result = try { vault.logins(url) } catch (_: Exception) { FillLookup.Failed }
                    synchronized(lock) {
                        busy = false
                        // busy is released even for a dropped answer. The result is only kept when
                        // the page was not closed and its key has not changed, and lookupHost is
                        // keyed the same way the stale check compares it.
                        if (!gone && site == reg) { lookup = result; lookupAt = now(); lookupHost = if (plain) reg else host }
                    }
                    say(host, kindOf(result))
                }
                return
            }

            val l = lookup
            when (l) {
                // no logins for this page
                is FillLookup.Matches -> if (l.logins.isEmpty()) { bar = FillBar.None; return }
                // Locked: offer to unlock when the page shows a sign-in box.
                is FillLookup.Locked -> {
                    if (!hidden) {
                        busy = true
                        probe(url) { step ->
                            synchronized(lock) {
                                busy = false
                                // The unlock offer only appears when the page shows a sign-in
                                // step.
                                if (!gone && site == reg) bar = if (step != "none") FillBar.Unlock else FillBar.None
                            }
                        }
                    }
                    return
                }
                else -> { bar = FillBar.None; return }
            }

            // 2. Logins in hand: ask the page which step it shows.
            busy = true
            probe(url) { step ->
                say(host, "${l.logins.size} login(s), the page shows: ${if (step == "none") "no sign-in form the app recognises" else "a $step box"}")
                synchronized(lock) { busy = false; if (!gone && site == reg) decide(url, host, step, l.logins) }
            }
        }
    }

    /** Asks the page which sign-in step it shows. [then] gets
     *  `"user"`, `"pass"`, `"code"`, or `"none"` when there is nothing
     *  to talk about or the page cannot be asked. */
    private fun probe(url: String, then: (String) -> Unit) {
        val origin = WebMatch.originOf(url, privateHosts())
        // Without an origin there is nothing to bind the script to, so the page is not asked.
        if (origin == null) { then("none"); return }
        val sent = page.eval(PROBE_JS(origin)) { raw -> then(step(raw)) }
        // When the page cannot be asked, the answer is "none" at once, so busy is still released
        // by the callback.
        if (!sent) then("none")  // the page could not be asked
    }

    /** The state machine proper. Runs under the lock. [step] is the
     *  sign-in step the page shows right now (`"none"` when there is
     *  nothing to talk about or the page could not be asked). */
    private fun decide(url: String, host: String?, step: String, logins: List<VaultWebLogin>) {
        val now = now()
        // A hand-picked login wins; otherwise only a single login is used. Two or more with no
        // pick leave me null, and the user is asked to pick.
        val me = chosen?.let { id -> logins.firstOrNull { it.id == id } }
            ?: logins.singleOrNull()

        // No sign-in box: a page that stays that way a while after a
        // sent password or code counts as signed in.
        if (step == "none") {
            if (noneSince == 0L) noneSince = now
            if (me != null && lastSent > 0L) {
                // Signed in needs the last send to be a password or code, and both that send and
                // the box's disappearance to be older than DONE_MS. Example: password sent at t=0
                // and box gone at t=1000 gives signed in from t=3500.
                if ((lastStep == "pass" || lastStep == "code") && now - lastSent > DONE_MS &&
                    now - noneSince > DONE_MS
                ) { signedIn = me; sent.clear() }
            }
            val s = signedIn
            bar = when {
                hidden -> FillBar.None
                s != null -> FillBar.SignedIn(s, logins.filter { it.id != s.id })
                // For 7500 ms after a send, a page with no box keeps the Working bar, covering the
                // page loading its next step.
                me != null && lastSent > 0L && now - lastSent < 7500L -> FillBar.Working(me)
                // an offered next account stays
                bar is FillBar.Next -> bar
                else -> FillBar.None
            }
            return
        }
        // Any sign-in box on screen means the user is not signed in yet, and the no-box timer
        // restarts.
        noneSince = 0L; signedIn = null

        if (me == null) { bar = if (hidden) FillBar.None else FillBar.Pick(logins); return }

        val sentAt = sent[step]
        // A step is sent at most once until sent is cleared (a pick, a sign-in, an origin change
        // or a new page). If the page still asks for it after STUCK_MS (8000 ms), the bar turns to
        // Trouble.
        if (sentAt != null) {
            // Sent before and the page still asks for this step: after
            // STUCK_MS, say it did not go through.
            bar = if (now - sentAt > STUCK_MS) FillBar.Trouble(
                me,
                if (step == "code") "That code was not accepted. LibreVault tried it once."
                else "The sign-in did not go through. Check the saved password in LibreVault.",
            ) else FillBar.Working(me)
            return
        }
        // This comes before the hidden check, so a missing code is reported even on a muted
        // prompt.
        if (step == "code" && !me.hasCode) { bar = FillBar.NeedCode(me); return }
        if (hidden) { bar = FillBar.None; return }
        // Before the first fill on a page, announce the login for announceMs.
        val fresh = sent.isEmpty() && chosen == null
        if (fresh && announcedAt == 0L) announcedAt = now
        if (fresh && now - announcedAt < announceMs) { bar = FillBar.Announce(me); return }
        // The step counts as sent before the vault answers. With busy set, no later tick can start
        // a second send for the same step.
        sent[step] = now; lastSent = now; lastStep = step
        bar = FillBar.Working(me)

        busy = true
        // The key is captured so a vault answer that lands after the page changed is dropped.
        val reg = site
        background {
            val payload = try {
                val origin = WebMatch.originOf(url, privateHosts())
                if (origin == null) null
                else if (step == "code") vault.code(url, me.id)
                    ?.let { FILL_JS(origin, step, "", "", it) }
                else vault.credentials(url, me.id)?.let { FILL_JS(origin, step, it.username, it.password, "") }
            } catch (_: Exception) { null }
            synchronized(lock) {
                busy = false
                if (gone || site != reg) return@synchronized
                if (payload == null) {
                    // Locked, or missing: offer to unlock and look the
                    // page up again on the next check.
                    sent.remove(step)
                    bar = FillBar.Unlock
                    lookup = null
                    say(host, "LibreVault did not hand over the $step")
                } else {
                    // The fill is complete: arm it, and let the next
                    // tick, outside this callback, press it.
                    pending = payload
                    pendingOrigin = WebMatch.originOf(url, privateHosts())
                    say(host, "filling the $step box")
                }
            }
        }
    }

    companion object {
        const val LOOKUP_MS = 3000L
        const val ANNOUNCE_MS = 1500L
        const val STUCK_MS = 8000L
        const val DONE_MS = 2500L

        /** The shared page-side finder (the classpath resource /webfill-find.js). */
        val FIND: String by lazy {
            WebFiller::class.java.getResourceAsStream("/webfill-find.js")
                ?.use { it.readBytes().decodeToString() } ?: ""
        }

        /** `{"s":"user"|"pass"|"code"|"none"}` -> the step. Anything
         *  else gives `"none"`. The callback hands back a JSON-escaped
         *  string, so surrounding quotes and escaped quotes are undone
         *  first. */
        fun step(raw: String?): String {
            if (raw == null) return "none"
            // The probe answer arrives as a quoted JSON string, so the outer quotes and escaped
            // quotes are removed before matching.
            val s = raw.trim().trim('"').replace("\\\"", "\"")
            return Regex("\"s\"\\s*:\\s*\"(user|pass|code|none)\"").find(s)?.groupValues?.get(1) ?: "none"
        }

        /** A Kotlin string as ONE safe JavaScript string literal. `<`
         *  and `>` are escaped too: these strings cross the page's
         *  HTML parser, and a username holding `</script>` ends the
         *  script tag there otherwise. */
        fun js(s: String): String = buildString {
            append('"')
            for (ch in s) when {
                ch == '\\' -> append("\\\\")
                ch == '"' -> append("\\\"")
                ch == '\n' -> append("\\n")
                ch == '\r' -> append("\\r")
                ch == '<' -> append("\\u003c")
                ch == '>' -> append("\\u003e")
                // These two are line terminators inside JavaScript string literals in older
                // engines.
                ch == '\u2028' -> append("\\u2028")
                ch == '\u2029' -> append("\\u2029")
                ch.code < 0x20 -> append("\\u").append(ch.code.toString(16).padStart(4, '0'))
                else -> append(ch)
            }
            append('"')
        }

        /** The call that only NAMES the step, for the probe. */
        fun PROBE_JS(origin: String) =
            "(function(O){try{if(window.top!==window.self||location.origin!==O)return '{\"s\":\"none\"}';\n" +
                FIND + "\n" +
                "return JSON.stringify({s:which().s})}catch(e){return '{\"s\":\"none\"}'}})(" + js(origin) + ")"

        /** The fill call: origin-bound, step-bound (fills only the step
         *  it was built for, and never types over a filled box), then
         *  presses the nearest sign-in button 250 ms later. Returns
         *  `{"ok":bool,"why":...}`. Without a form, the button is looked
         *  for up to 6 levels above the field. */
        fun FILL_JS(origin: String, step: String, user: String, pass: String, code: String) =
            "(function(O,S,U,P,C){try{if(window.top!==window.self||location.origin!==O)return '{\"ok\":false,\"why\":\"origin\"}';\n" +
                FIND + "\n" +
                "var w=which();if(w.s!==S)return '{\"ok\":false,\"why\":\"step\"}';" +
                "function key(e,t){e.dispatchEvent(new KeyboardEvent(t,{bubbles:true,cancelable:true,key:'Unidentified'}))}" +
                // key events bracket the value set
                "function setv(e,v){var d=Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value');try{e.click()}catch(x){}e.focus();key(e,'keydown');d.set.call(e,v);key(e,'keyup');e.dispatchEvent(new InputEvent('input',{bubbles:true,inputType:'insertText',data:v}));e.dispatchEvent(new Event('change',{bubbles:true}))}" +
                "var fld=null;var did=false;" +
                "if(S==='user'){fld=w.u;if(!fld.value){setv(fld,U);did=true}else if(fld.value!==U)return '{\"ok\":false,\"why\":\"typed\"}'}" +
                "else if(S==='pass'){if(w.u&&!w.u.value){setv(w.u,U)}fld=w.p;if(fld.value)return '{\"ok\":false,\"why\":\"typed\"}';setv(fld,P);did=true}" +
                // code: one separated row takes a char per box
                "else{fld=w.c[0];if(w.split){for(var i=0;i<w.c.length&&i<C.length;i++){if(w.c[i].value)return '{\"ok\":false,\"why\":\"typed\"}';setv(w.c[i],C.charAt(i))}did=true}" +
                "else{if(fld.value)return '{\"ok\":false,\"why\":\"typed\"}';setv(fld,C);did=true}}" +
                "var scope=fld.form||(function(){var n=fld;for(var i=0;i<6&&n.parentElement;i++){n=n.parentElement;if(n.querySelector('button,input[type=submit]'))break}return n})();" +
                "var btns=[].slice.call(scope.querySelectorAll('button,input[type=submit],[role=button]')).filter(function(b){return b.offsetWidth>0&&!b.disabled});" +
                "var go=btns.filter(function(b){return /sign.?in|log.?in|continue|next|verify|submit|confirm|connect|valid|suivant|continuer|connexion|anmelden|weiter|iniciar|siguiente/i.test((b.innerText||b.value||'')+' '+(b.getAttribute('aria-label')||''))&&!/google|facebook|apple|microsoft|github|sso|passkey|forgot|create|register|sign.?up/i.test((b.innerText||b.value||''))});" +
                "var btn=go[0]||btns.filter(function(x){return x.type==='submit'})[0];" +
                "setTimeout(function(){try{if(btn)btn.click();" +
                // no button: submit the form directly, or press Enter
                "else if(fld.form&&fld.form.requestSubmit)fld.form.requestSubmit();" +
                "else fld.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',keyCode:13,bubbles:true}))" +
                "}catch(e){}},250);" +
                "return '{\"ok\":true}'}catch(e){return '{\"ok\":false,\"why\":\"error\"}'}})(" +
                js(origin) + "," + js(step) + "," + js(user) + "," + js(pass) + "," + js(code) + ")"
    }
}
