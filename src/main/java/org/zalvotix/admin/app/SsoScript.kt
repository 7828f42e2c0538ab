package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import org.zalvotix.admin.alphavps.SessionPage
import org.zalvotix.admin.model.appJson

/**
 * The scripts the SSO driver injects into the gateway page. The POST is built
 * here with the gateway origin baked in and sent same-origin, so the session
 * cookie lands in the page's cookie jar.
 */
object SsoScript {

    /** Read-and-clear the slot the POST writes `{s,b}` into (null until it lands). */
    const val READ = "(function(){var v=window.__lpSso;if(v){window.__lpSso=null}return v||''})()"

    /** A double-quoted JS literal for a runtime value (escapes quote, backslash, < and control characters). */
    private fun lit(s: String): String = buildString {
        append('"')
        for (ch in s) when (ch) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '<' -> append("\\u003c")
            '\u2028', '\u2029' -> append("\\u").append(ch.code.toString(16).padStart(4, '0'))
            else -> if (ch.code < 0x20) append("\\u").append(ch.code.toString(16).padStart(4, '0')) else append(ch)
        }
        append('"')
    }

    /**
     * Fire the /firstfactor POST, recording status+body into `window.__lpSso`.
     * [origin] must equal the page's real origin or nothing is sent (`'wrong'`).
     */
    fun start(origin: String, user: String, password: String, target: String?): String {
        // A null target becomes a JavaScript null, so the script leaves targetURL and
        // requestMethod out of the body.
        val t = if (target == null) "null" else lit(target)
        // The origin check runs before anything is cleared or sent. The slot is reset first so
        // READ never returns a previous attempt's reply. The body is cut to 400 characters, and a
        // network failure records status 0.
        return "(function(o,u,p,t){try{if(location.origin!==o)return 'wrong';window.__lpSso=null;" +
            "var b={username:u,password:p,keepMeLoggedIn:true};" +
            "if(t){b.targetURL=t;b.requestMethod='GET'}" +
            "fetch('/api/firstfactor',{method:'POST',credentials:'same-origin'," +
            "headers:{'Content-Type':'application/json','Accept':'application/json'},body:JSON.stringify(b)})" +
            ".then(function(r){return r.text().then(function(x){window.__lpSso=" +
            "JSON.stringify({s:r.status,b:x.slice(0,400)})})})" +
            ".catch(function(){window.__lpSso=JSON.stringify({s:0,b:''})});" +
            "return 'sent'}catch(e){return 'err'}})(${lit(origin)},${lit(user)},${lit(password)},$t)"
    }

    /** What the POST's `{s,b}` means. */
    sealed interface Reply {
        object Ok : Reply
        object Second : Reply      // 200 but the reply asks for a second factor
        object Refused : Reply     // 401
        object Stop : Reply        // 403 / 429
        object Other : Reply
    }

    /** Matched only against the server's bounded JSON reply, never a user value. */
    private val SECOND = Regex("second.?factor|2fa|totp|webauthn|duo|one.?time", RegexOption.IGNORE_CASE)

    /** Classify a read-back `{s,b}` envelope. Null/any other status is [Reply.Other]. */
    fun parse(raw: String?): Reply {
        val inner = SessionPage.unwrap(raw) ?: return Reply.Other
        // Malformed JSON or a non-object gives Other instead of throwing.
        val o = runCatching { appJson.parseToJsonElement(inner) as? JsonObject }.getOrNull() ?: return Reply.Other
        val s = (o["s"] as? JsonPrimitive)?.intOrNull ?: return Reply.Other
        // A missing or null `b` counts as empty, so a bare 200 classifies as Ok.
        val body = (o["b"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        return when (s) {
            // A 200 only becomes Second when the bounded body names a second factor.
            200 -> if (SECOND.containsMatchIn(body)) Reply.Second else Reply.Ok
            401 -> Reply.Refused
            403, 429 -> Reply.Stop
            else -> Reply.Other
        }
    }
}
