package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.vpn.PeopleReply

class AppApi(private val http: Http) {

    /**
     * Null when the key is missing, holds an object or array, or holds JSON null.
     */
    private fun str(o: JsonObject, k: String): String? = (o[k] as? JsonPrimitive)?.contentOrNull
    /**
     * Empty when the key is missing or doesn't hold an array.
     */
    private fun arr(o: JsonObject, k: String): List<JsonElement> = (o[k] as? JsonArray)?.toList() ?: emptyList()

    fun vaultPeople(address: String, key: String, find: String, emails: List<String>,
                    pin: String? = null): AppResult<PeopleReply> =
        map(call("POST", address, "/vault/people", key, buildJsonObject {
            // An empty find is left out of the body rather than sent as an empty string.
            if (find.isNotEmpty()) put("find", find)
            put("emails", JsonArray(emails.map { JsonPrimitive(it) }))
        }, pin)) { o ->
            PeopleReply(
                members = arr(o, "members").mapNotNull { m ->
                    val ob = m as? JsonObject ?: return@mapNotNull null
                    // Entries that aren't objects or lack an email are dropped; name and publicKey
                    // may be null.
                    PeopleMember(str(ob, "email") ?: return@mapNotNull null,
                        str(ob, "name"), str(ob, "publicKey"))
                },
                matches = arr(o, "matches").mapNotNull { m ->
                    val ob = m as? JsonObject ?: return@mapNotNull null
                    PeopleMatch(str(ob, "email") ?: return@mapNotNull null,
                        str(ob, "name"), str(ob, "publicKey"))
                },
                invitable = arr(o, "invitable").mapNotNull { s ->
                    (s as? JsonPrimitive)?.contentOrNull
                }
            )
        }

    fun vaultRegister(address: String, key: String, signup: JsonObject,
                      pin: String? = null): AppResult<Unit> =
        map(call("POST", address, "/vault/register", key, signup, pin, timeoutMs = 30000)) { }

    /**
     * An answer that Capabilities.parse can't read becomes an Err rather than an Ok.
     */
    fun capabilities(address: String, key: String, pin: String? = null): AppResult<Capabilities> =
        when (val r = call("GET", address, "/capabilities", key, null, pin)) {
            is AppResult.Err -> r
            is AppResult.Ok -> Capabilities.parse(r.value)?.let { AppResult.Ok(it) }
                ?: AppResult.Err("error", "The server's answer wasn't understood.")
        }

    fun keyringGet(address: String, key: String, pin: String? = null): AppResult<KeyringAnswer> =
        map(call("GET", address, "/keyring", key, null, pin, safeToRetry = true)) { o ->
            keyringOf(o)
        }

    fun keyringPrev(address: String, key: String, pin: String? = null): AppResult<KeyringAnswer> =
        map(call("GET", address, "/keyring?prev=1", key, null, pin, safeToRetry = true)) { o ->
            keyringOf(o)
        }

    fun keyringPut(address: String, key: String, text: String, replaces: String,
                   pin: String? = null): AppResult<KeyringAnswer> =
        map(call("PUT", address, "/keyring", key, buildJsonObject {
            put("text", text); put("replaces", replaces)
        }, pin, timeoutMs = 30000, safeToRetry = true)) { o -> keyringOf(o) }

    fun keyringDelete(address: String, key: String, pin: String? = null): AppResult<KeyringAnswer> =
        map(call("DELETE", address, "/keyring", key, null, pin, safeToRetry = true)) { o ->
            keyringOf(o)
        }

    fun machines(
        address: String,
        key: String,
        method: String,
        path: String,
        body: String,
        pin: String? = null,
    ): AppResult<MachinesAnswer> {
        // Method and path are checked before any header or connection is made, so a rejected
        // request sends nothing.
        if (method !in MACHINES_METHODS || !MACHINES_PATH.matches(path)) {
            return AppResult.Err("bad_request", "The request wasn't understood.")
        }
        // The limit is 40 MiB, 41,943,040 bytes, counted in UTF-8 bytes rather than characters: 30
        // million "é" characters make 60 million bytes and are refused.
        if (body.toByteArray(Charsets.UTF_8).size > 40 * 1024 * 1024) {
            return AppResult.Err("bad_request", "The request wasn't understood.")
        }

        val headers = HashMap<String, String>()
        headers["Accept"] = "application/json"
        headers["Authorization"] = "Bearer $key"
        // A GET sends an empty body and neither of these headers, whatever body was passed in.
        if (method != "GET") {
            headers["Content-Type"] = "application/json"
            headers["X-ZalvoTix-Request"] = "1"
        }

        val u = url(address, "/machines$path")
        val r = try {
            if (pin != null) {
                http.pinned(method, u,
                    headers, body = if (method == "GET") "" else body, spkiPin = pin, timeoutMs = 60000)
            } else {
                http.request(method, u,
                    headers, body = if (method == "GET") "" else body, timeoutMs = 60000)
            }
        } catch (_: UnsupportedOperationException) {
            // These two catches must stay ahead of the general one, or a missing pin check or a
            // changed certificate would be reported as a retryable "offline".
            return AppResult.Err("no_pin", "This computer can't check that server's certificate, so ${Brand.name} won't talk to it.")
        } catch (_: SecurityException) {
            return AppResult.Err("pin_mismatch",
                "That server's certificate is not the one this computer remembered when it paired. " +
                    "Nothing was sent. If you changed the server's certificate, remove it here and " +
                    "pair again.")
        } catch (_: Exception) {
            return AppResult.Err("offline", "Couldn't reach it.", retryable = true)
        }

        // A gateway error or no answer at all means the server couldn't be reached.
        if (r.code in 502..504 || r.code == 0) {
            // The status is kept so the caller can tell 0, no answer at all, from a gateway error.
            return AppResult.Err("offline", "Couldn't reach it.", status = r.code, retryable = true)
        }
        // Unlike the request check, this compares characters, not bytes.
        if (r.body.length > 40 * 1024 * 1024) {
            return AppResult.Err("error", "The server's answer was too big.", r.code)
        }
        // Any other status, including 4xx and 5xx outside 502 to 504, comes back as Ok with its
        // code and body for the caller to read.
        return AppResult.Ok(MachinesAnswer(r.code, r.body))
    }

    /**
     * A given kept value overrides the answer's; a missing or non-boolean "kept" or "conflict"
     * reads as false.
     */
    private fun keyringOf(o: JsonObject, kept: Boolean? = null) = KeyringAnswer(
        kept = kept ?: ((o["kept"] as? JsonPrimitive)?.booleanOrNull == true),
        text = str(o, "text"),
        hash = str(o, "hash"),
        at = str(o, "at"),
        conflict = (o["conflict"] as? JsonPrimitive)?.booleanOrNull == true)

    fun sshKey(address: String, key: String, publicKey: String,
               pin: String? = null): AppResult<SshGrant> =
        map(call("POST", address, "/ssh-key", key, buildJsonObject {
            put("publicKey", publicKey)
        }, pin, timeoutMs = 30000)) { o -> SshGrant(str(o, "userName")) }

    fun sshKeyRemove(address: String, key: String, publicKey: String,
                     pin: String? = null): AppResult<Unit> =
        map(call("DELETE", address, "/ssh-key", key, buildJsonObject {
            put("publicKey", publicKey)
        }, pin, timeoutMs = 30000)) { }

    /**
     * Same endpoint as appList, keeping only the tiles and ignoring signToken and shares.
     */
    fun apps(address: String, key: String, pin: String? = null): AppResult<List<AppTile>> =
        map(call("GET", address, "/apps", key, null, pin)) { o -> tilesOf(o) }

    fun appList(address: String, key: String, pin: String? = null): AppResult<AppList> =
        map(call("GET", address, "/apps", key, null, pin)) { o ->
            AppList(tiles = tilesOf(o), signToken = str(o, "signToken"),
                shares = arr(o, "shares").mapNotNull { sh ->
                    val s = sh as? JsonObject ?: return@mapNotNull null
                    // Shares without an address and keys without a name are dropped; wrapped and
                    // slot may be null.
                    ShareServer(address = str(s, "address") ?: return@mapNotNull null,
                        keys = arr(s, "keys").mapNotNull { kk ->
                            val k = kk as? JsonObject ?: return@mapNotNull null
                            ShareKey(name = str(k, "name") ?: return@mapNotNull null,
                                wrapped = str(k, "wrapped"), slot = str(k, "slot"))
                        })
                })
        }

    private fun tilesOf(o: JsonObject): List<AppTile> {
        return arr(o, "apps").mapNotNull { e ->
            val m = e as? JsonObject ?: return@mapNotNull null
            // The !! below cannot fail, since an entry without "app" was already dropped; the
            // title falls back to the app id and signin to "password".
            AppTile(
                app = str(m, "app") ?: return@mapNotNull null,
                title = str(m, "title") ?: str(m, "app")!!,
                icon = str(m, "icon"),
                address = str(m, "address"),
                signin = str(m, "signin") ?: "password")
        }
    }

    // Only app ids of 2 to 40 lowercase letters, digits or underscores are asked for.
    fun appIcon(address: String, key: String, app: String,
                pin: String? = null): AppResult<AppIconFile> =
        if (!app.matches(Regex("[a-z0-9_]{2,40}"))) AppResult.Err("not_found", "No such icon.")
        else when (val r = call("GET", address, "/apps/$app/icon?as=json", key, null, pin,
            timeoutMs = 20000)) {
            is AppResult.Err -> r
            is AppResult.Ok -> AppIconFile.parse(r.value)?.let { AppResult.Ok(it) }
                ?: AppResult.Err("error", "The server's answer wasn't understood.")
        }

    fun shared(address: String, key: String, pin: String? = null): AppResult<SharedInfo> =
        map(call("GET", address, "/shared", key, null, pin)) { o -> sharedOf(o) }

    fun vpn(address: String, key: String, pin: String? = null): AppResult<VpnInfo> =
        map(call("GET", address, "/vpn", key, null, pin)) { o -> vpnOf(o) }
}
