/*
 * Builds a JSON body listing every value of every edit and POSTs it to the paired panel's
 * managed-DNS endpoint with the session's bearer token. It returns true only for a 2xx reply; a
 * missing pairing, member pairing, session or token yields false before any request is sent.
 */
package org.zalvotix.admin.app

import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.model.Server

/** Tells the paired panel that [domain]'s DNS is managed, listing the added records. Best-effort: any failure gives false. */
internal fun markManaged(s: Server, hub: DnsWantedHub, domain: String, edits: List<Edit>): Boolean {
    return try {
        val cp = s.paired ?: return false
        if (cp.isMember) return false
        val (at, sess) = hub.c.pair.panelSessionAt(s) ?: return false
        val tok = sess.token.takeIf { it.isNotBlank() } ?: return false
        // Trailing slashes are trimmed so the appended path has exactly one slash.
        val base = at.trimEnd('/')
        val body = buildJsonObject {
            put("domain", domain)
            put("managed", true)
            putJsonArray("added") {
                // An edit with two values adds two entries, each repeating the edit's type and
                // name.
                for (e in edits) for (v in e.values) addJsonObject {
                    put("type", e.type)
                    put("name", e.name)
                    put("value", v)
                }
            }
        }.toString()
        val headers = mapOf("Authorization" to "Bearer $tok", "Accept" to "application/json",
            "Content-Type" to "application/json", "X-ZalvoTix-Request" to "1")
        // The pin is looked up by the origin of the trimmed base; if one exists, the POST goes
        // through the pinned call.
        val pin = cp.pins?.get(hub.c.pair.origin(base))
        val r = if (pin != null)
            hub.c.p.http.pinned("POST", "$base/api/domains/dns/managed", headers, body, pin, 10000)
        else hub.c.p.http.request("POST", "$base/api/domains/dns/managed", headers, body, 10000)
        r.code in 200..299
    } catch (_: Throwable) { false }
}
