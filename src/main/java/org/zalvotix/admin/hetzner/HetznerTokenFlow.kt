package org.zalvotix.admin.hetzner

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.brand.Brand

/**
 * Turns a Hetzner sign in into a pasted API token. It reads what the page reports and returns
 * the one action to run next.
 *
 * The sign in is someone else's web app, so a form it cannot drive stops quietly and leaves
 * the manual paste box, which is the floor that always works.
 */
class HetznerTokenFlow(
    val wantName: String,
    private val log: (String) -> Unit = {},
    private val onToken: (String) -> Unit
) {
    var phase by mutableStateOf(Phase.SIGN_IN); private set
    private var statusState by mutableStateOf("Sign in to Hetzner. ${Brand.name} does the rest.")

    /** The line shown to the buyer; every change is logged. */
    var status: String
        get() = statusState
        private set(v) {
            if (v != statusState) log("hetzner link: $v")
            statusState = v
        }

    /** The steps shown with the manual paste box. */
    val manualSteps: List<String> = listOf("Open your project, then Security, then API tokens", "Tap Generate API token, name it $wantName, choose Read & Write", "Copy the token Hetzner shows, then tap Paste the token instead")

    private var opened = 0
    private var fills = 0      // token-form field passes
    private var created = false // a bound submit: only a Create press or token HTML advances
    private var gave = false
    private var lastPage = ""

    val finished: Boolean get() = phase == Phase.DONE || phase == Phase.MANUAL
    val manual: Boolean get() = phase == Phase.MANUAL

    /** One page report in, one action out. */
    fun next(r: HetznerReport): HzAct {
        // Once DONE or MANUAL, every later report gets Stop, so nothing runs after the flow ends.
        if (finished) return HzAct.Stop
        if (r.page != lastPage) {
            lastPage = r.page
            log("hetzner link: page=" + r.page + (if (r.project.isNotBlank()) " in a project" else "") + " name=" + r.nameField + " readWrite=" + r.readWrite + " generate=" + r.create)
        }
        // A token anywhere in the report wins, however the page shows it.
        if (looksLikeToken(r.token)) return give(r.token)

        when (r.page) {
        "dialog" -> {
            // Generate was already pressed once; pressing again could make a second token, so only
            // read the page.
            if (created) return HzAct.ReadHtml
            phase = Phase.FILLING
            val nameOk = r.name == wantName
            // A null readWrite means the page could not tell, and it is not treated as wrong.
            val rwOk = r.readWrite != false
            if (nameOk && rwOk) {
                // The form is filled: wait until Generate can be pressed, then press it once.
                if (!r.create) return HzAct.Wait
                created = true; phase = Phase.CREATING; status = "Making the token…"
                return HzAct.Js("__lpHz.create()")
            }
            // The form is not right yet: fill it again, at most four times.
            fills++; if (fills > 4) return stuck("The form did not take the name or Read & Write.")
            status = "Filling in the token form…"
            // JsonPrimitive prints a quoted, escaped JSON string, so a name like a"b reaches the
            // script as "a\"b".
            return HzAct.Js("__lpHz.fill(" + JsonPrimitive(wantName) + ")")
        }
        "projects" -> {            // the project list: wait for the buyer to pick one
            phase = Phase.PROJECT; status = "Tap the project your servers are in."
            return HzAct.Wait
        }
        "tokens" -> {              // the API tokens page: open the Generate API token form
            if (created) return HzAct.ReadHtml
            // The project branch shares this counter, so three project redirects leave three tries
            // here.
            opened++; if (opened > 6) return stuck("The Generate API token button did not open.")
            phase = Phase.OPENING; status = "Opening Generate API token…"
            return HzAct.Js("__lpHz.openForm()")
        }
        "project" -> {              // the project landing: head to its API tokens page
            if (r.project.isNotBlank()) {
                opened++
                if (opened <= 3) {
                    phase = Phase.OPENING; status = "Opening Security, API tokens…"
                    // Only letters and digits are kept, so the id cannot close the quoted URL in
                    // the script.
                    val id = r.project.filter { it.isLetterOrDigit() }
                    return HzAct.Js("location.href='${START}projects/$id/security/tokens'")
                }
            }
            return stuck("The API tokens page did not open.")
        }
        "login" -> {
            phase = Phase.SIGN_IN; status = "Sign in to Hetzner. ${Brand.name} does the rest."
            return HzAct.Wait
        }
        else -> {                   // any other page: stay patient, and keep reading once the token was made
            return if (created) HzAct.ReadHtml else HzAct.Wait
        }
    }
    }

    /** The token form closed and the list came back: read the page for the new token. */
    fun html(raw: String?): HzAct {
        val text = raw?.let {
            // A value that starts with a quote is unwrapped as a JSON string; if it fails to
            // decode, the flow waits.
            if (it.startsWith("\"")) runCatching { Json.decodeFromString(JsonPrimitive.serializer(), it).content }.getOrNull()
            else it
        } ?: return HzAct.Wait
        return tokenFromHtml(text)?.let(::give) ?: HzAct.Wait
    }

    private fun give(token: String): HzAct {
        // onToken runs at most once, even if a report and the page HTML both carry the token.
        if (gave) return HzAct.Stop
        gave = true; phase = Phase.DONE; status = "Token made. Handing it to LibreVault…"
        onToken(token)
        return HzAct.Stop
    }

    private fun stuck(why: String): HzAct {
        log("hetzner link: stuck, offering paste: $why")
        phase = Phase.MANUAL; status = why
        return HzAct.Stop
    }

    /** The buyer gave up on the sign in and wants the paste box. */
    fun giveUp() {
        // A finished flow keeps its phase, so a late give up never hides a token already made.
        if (!finished) { phase = Phase.MANUAL; status = "Copy the token, then paste it." }
    }

    enum class Phase { SIGN_IN, PROJECT, OPENING, FILLING, CREATING, DONE, MANUAL }

    companion object {
        const val START = "https://console.hetzner.cloud/"

        // A token is exactly 64 alphanumeric characters.
        private val TOKEN = Regex("^[A-Za-z0-9]{64}$")
        /**
         * The lookarounds reject runs inside longer ones, so a 70-character run yields no match at
         * all.
         */
        private val CANDIDATE = Regex("(?<![A-Za-z0-9])[A-Za-z0-9]{64}(?![A-Za-z0-9])")

        fun looksLikeToken(s: String): Boolean = s.trim().matches(TOKEN)

        /**
         * Read the one new token off the API tokens page. It is the only 64-character run
         * with both a digit and a letter; scripts and styles are cut first so page
         * code cannot pose as one.
         */
        fun tokenFromHtml(html: String): String? {
            if (!html.contains("token", ignoreCase = true)) return null
            val stripped = html.replace(Regex("(?is)<(script|style)\\b.*?</\\1>"), " ")
            return CANDIDATE.findAll(stripped)
                .map { it.value }
                .filter { v -> v.any(Char::isDigit) && v.any(Char::isLetter) }
                .distinct()
                .singleOrNull()
        }

        fun trustedHost(url: String?): Boolean {
            if (url == null || !url.startsWith("https://")) return false
            val host = url.substringAfter("://")
                .substringBefore('/').substringBefore('?').substringBefore('#').substringAfterLast('@').substringBefore(':')
                .lowercase()
            // The dot before the suffix rejects hosts like nothetzner.cloud.
            return listOf("hetzner.cloud", "hetzner.com").any { host == it || host.endsWith(".$it") }
        }
    }
}
