/*
 * Talks to the storage company's HTTP API to list storage boxes and their sub-accounts, and to
 * create, re-password, re-permission and delete sub-accounts. Every request goes through call,
 * which builds the URL and bearer headers, and then through need, which turns a non-2xx reply into
 * a StorageBoxFailure with a readable reason. box and sub map JSON objects to StorageBox and
 * SubAccount and drop entries they cannot identify. Write calls get back an action that waitAction
 * polls until it stops running, and createSubaccount then reads the list back to return the stored
 * account.
 */
package org.zalvotix.admin.storagebox

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.ovh.arr
import org.zalvotix.admin.ovh.flag
import org.zalvotix.admin.ovh.int
import org.zalvotix.admin.ovh.num
import org.zalvotix.admin.ovh.obj
import org.zalvotix.admin.ovh.str
import org.zalvotix.admin.platform.Http

/**
 * The sleep function receives milliseconds; waitAction calls it with 1000 before each poll, so all
 * waiting goes through this parameter.
 */
class StorageBoxApi(
    private val http: Http,
    private val token: String,
    val base: String = API,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) : StorageCompany {

    override val sshPort: Int get() = 23

    // The address from which the storage company's API is reached.
    companion object {
        const val API = "https://api.hetzner.com/v1"
    }

    // Holds the raw status and body of one reply; ok covers every 2xx code.
    class Reply(val code: Int, val body: String) {
        val ok get() = code in 200..299
        /**
         * Any exception while parsing yields null, so an empty or non-JSON body reads as missing
         * data rather than failing.
         */
        fun json(): JsonObject? = try { Json.parseToJsonElement(body).obj() } catch (_: Exception) { null }
        /**
         * Reads error.message from the body; need falls back to it for status codes it has no
         * wording for.
         */
        fun message(): String? = json()?.get("error").obj()?.let { it.str("message") }
    }

    /** Sends one call to the API and returns its status code and body. */
    private fun call(method: String, path: String, body: JsonElement? = null,
             query: Map<String, String> = emptyMap()): Reply {
        // Query values are filtered, not encoded: only letters, digits and -_.~ survive, so "a
        // b/c" becomes "abc". Keys pass unchanged.
        val q = if (query.isEmpty()) "" else "?" + query.entries.joinToString("&") {
            "${it.key}=" + it.value.filter { c -> c.isLetterOrDigit() || c in "-_.~" }
        }
        val h = linkedMapOf("Authorization" to "Bearer $token", "Accept" to "application/json")
        if (body != null) h["Content-Type"] = "application/json"
        val url = base.trimEnd('/') + path + q
        // Without a body an empty string is sent, and no Content-Type header is added.
        val r = http.request(method, url, h, body?.toString() ?: "")
        return Reply(r.code, r.body)
    }

    // Returns the reply unchanged when it is 2xx; otherwise throws with the caller's text in front
    // and a reason chosen by status code.
    private fun need(r: Reply, what: String): Reply {
        if (!r.ok) throw StorageBoxFailure(r.code, "$what: " + when (r.code) {
            401 -> "the storage company does not accept this token"
            403 -> "this token may not do that (it needs Read & Write)"
            404 -> "it was not found (it may have been removed already)"
            429 -> "too many requests, wait a minute and try again"
            else -> r.message() ?: "answered ${r.code}"
        })
        return r
    }

    // Returns null only when id is missing or not a number. Status defaults to "active" and flags
    // to false. Used bytes come from stats.size, total bytes from the box type's size.
    private fun box(o: JsonObject): StorageBox? {
        val a = o["access_settings"].obj()
        val st = o["stats"].obj()
        val t = o["storage_box_type"].obj()
        return StorageBox(
            id = o["id"].num()?.toLong() ?: return null,
            name = o.str("name").orEmpty(),
            username = o.str("username"),
            host = o.str("server"),
            status = o.str("status") ?: "active",
            sshEnabled = a?.get("ssh_enabled").flag() ?: false,
            reachableExternally = a?.get("reachable_externally").flag() ?: false,
            usedBytes = st?.get("size").num()?.toLong(),
            totalBytes = t?.get("size").num()?.toLong(),
            subaccountsLimit = t?.let { it.int("subaccounts_limit") },
            location = o["location"].obj()?.let { it.str("name") })
    }

    // Returns null when id or username is missing; a missing storage_box gives boxId 0. Labels
    // keep only primitive values, as their content strings.
    private fun sub(o: JsonObject): SubAccount? {
        val a = o["access_settings"].obj()
        return SubAccount(
            id = o["id"].num()?.toLong() ?: return null,
            boxId = o["storage_box"].num()?.toLong() ?: 0,
            name = o.str("name").orEmpty(),
            username = o.str("username") ?: return null,
            host = o.str("server").orEmpty(),
            home = o.str("home_directory").orEmpty(),
            ssh = a?.get("ssh_enabled").flag() ?: false,
            samba = a?.get("samba_enabled").flag() ?: false,
            webdav = a?.get("webdav_enabled").flag() ?: false,
            external = a?.get("reachable_externally").flag() ?: false,
            readonly = a?.get("readonly").flag() ?: false,
            labels = o["labels"].obj()?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.content?.let { k to it } }?.toMap().orEmpty())
    }

    override fun boxes(): List<StorageBox> {
        val out = mutableListOf<StorageBox>()
        var page = 1
        // At most 20 pages of 50 are read, so no more than 1000 boxes are returned.
        while (page <= 20) {
            val j = need(call("GET", "/storage_boxes", null, mapOf("page" to "$page", "per_page" to "50")),
                "The storage boxes could not be listed").json()
            j?.get("storage_boxes").arr()?.mapNotNull { it.obj()?.let(::box) }?.let(out::addAll)
            val next = j?.get("meta").obj()?.get("pagination").obj()?.get("next_page")
            // The loop ends when next_page is absent, JSON null, not a primitive, or not an
            // integer. For example, next_page 2 fetches page 2.
            if (next == null || next is JsonNull) break
            page = ((next as? JsonPrimitive)?.content ?: break).toIntOrNull() ?: break
        }
        return out
    }

    override fun subaccounts(boxId: Long): List<SubAccount> {
        // This list is not paged; only what the single reply holds is returned.
        val j = need(call("GET", "/storage_boxes/$boxId/subaccounts"), "The sub-accounts could not be listed").json()
        return j?.get("subaccounts").arr()?.mapNotNull { it.obj()?.let(::sub) }.orEmpty()
    }

    override fun createSubaccount(boxId: Long, home: String, password: String,
                         name: String, labels: Map<String, String>, external: Boolean): SubAccount {
        // New sub-accounts always get SSH on, Samba and WebDAV off, and write access.
        val body = buildJsonObject {
            put("home_directory", home)
            put("password", password)
            put("name", name)
            put("access_settings", buildJsonObject {
                put("ssh_enabled", true)
                put("samba_enabled", false)
                put("webdav_enabled", false)
                put("reachable_externally", external)
                put("readonly", false)
            })
            put("labels", JsonObject(labels.mapValues { JsonPrimitive(it.value) }))
        }
        val j = need(call("POST", "/storage_boxes/$boxId/subaccounts", body), "The sub-account could not be made").json()
        // The id is read before waiting, so an answer without one fails at once.
        val id = j?.get("subaccount").obj()?.get("id").num()?.toLong()
            ?: throw StorageBoxFailure(500, "The sub-account was made but its number was not in the answer")
        waitAction(j?.get("action").obj(), "The sub-account could not be made")
        // The account is looked up only after the action finishes, by matching the id from the
        // create reply.
        return subaccounts(boxId).firstOrNull { it.id == id }
            ?: throw StorageBoxFailure(500, "The sub-account was made but could not be read back")
    }

    override fun resetPassword(boxId: Long, subId: Long, password: String) {
        val j = need(call("POST", "/storage_boxes/$boxId/subaccounts/$subId/actions/reset_subaccount_password",
            buildJsonObject { put("password", password) }), "The password could not be changed").json()
        waitAction(j?.get("action").obj(), "The password could not be changed")
    }

    override fun setAccess(boxId: Long, subId: Long, external: Boolean) {
        // Access changes send the SSH, Samba, WebDAV and external flags but leave readonly out of
        // the request.
        val j = need(call("POST", "/storage_boxes/$boxId/subaccounts/$subId/actions/update_access_settings",
            buildJsonObject {
                put("ssh_enabled", true); put("samba_enabled", false)
                put("webdav_enabled", false); put("reachable_externally", external)
            }), "The sub-account's access could not be changed").json()
        waitAction(j?.get("action").obj(), "The sub-account's access could not be changed")
    }

    override fun deleteSubaccount(boxId: Long, subId: Long) {
        val j = need(call("DELETE", "/storage_boxes/$boxId/subaccounts/$subId"),
            "The sub-account could not be deleted").json()
        waitAction(j?.get("action").obj(), "The sub-account could not be deleted")
    }

    /** The service answers at once and finishes later. Wait for the finish. */
    private fun waitAction(first: JsonObject?, what: String) {
        // A reply without an action returns at once and is treated as finished.
        var a = first ?: return
        var tries = 0
        // With tries starting at 0, the post-increment allows at most 30 polls, roughly 30 seconds
        // of waiting.
        while (a.str("status") == "running" && tries++ < 30) {
            sleep(1000)
            // A missing action id, or a poll reply without an action, ends the wait without error.
            val id = a["id"].num()?.toLong() ?: return
            a = need(call("GET", "/storage_boxes/actions/$id"), what).json()?.get("action").obj() ?: return
        }
        // Any status other than "error" or "running" counts as done; one still running after 30
        // polls raises 504.
        when (a.str("status")) {
            "error" -> throw StorageBoxFailure(500,
                "$what: " + (a["error"].obj()?.let { it.str("message") } ?: "the company reported an error"))
            "running" -> throw StorageBoxFailure(504, "$what: it is still running at the company; look again in a minute")
        }
    }

}
