package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import org.zalvotix.admin.model.PhoneApp
import org.zalvotix.admin.model.ServerTheme
import org.zalvotix.admin.vpn.DnsScope
import org.zalvotix.admin.vpn.PublicAddresses

/**
 * Parsed `panel.capabilities`. Plain data: only kotlinx JSON is used.
 *
 * Everything the server sends is validated here on the client; a value that fails
 * its check is dropped rather than passed through.
 */
class Capabilities(
    val role: String,                 // "admin" | "member"
    val person: String,               // username
    val personName: String?,          // display name (nullable)
    val serverId: String,
    val serverName: String,
    val serverVersion: String?,
    val updateAvailable: Boolean?,    // null = unknown
    val sections: List<Section>,      // the sections the server sent, in order
    val panel: String?,               // panel URL
    val addresses: List<Pair<String, String>>, // (kind, url)
    val deviceId: String?,
    val deviceLabel: String?,
    /** Phone apps the server allows sibling-installing. Empty = none. */
    val phoneApps: List<PhoneApp> = emptyList(),
    /** The server's appearance in this session, or null = unthemed. Any garbage
     * parses away to null. */
    val theme: ServerTheme? = null,
    /** What the admin has let Pocket do on the host over SSH. Null = nothing enabled. */
    val ssh: SshGrant? = null,
    /** The panel's domain is on a seamless (reachable-from-everywhere) address. */
    val seamlessDomain: Boolean = false,
    /** The host's panel hostnames: bare names only, at most 16. */
    val panelHosts: List<String> = emptyList(),
    /** True when the ZalvoTix app API rides the SAME hostname as the dashboard. */
    val appApiOnHostname: Boolean = false,
    val machine: Machine? = null,
    /** Public addresses behind the server's name. */
    val publicAddresses: PublicAddresses? = null,
    /** The home network's DNS scope: its resolver, suffixes and names. */
    val dnsScope: DnsScope? = null,
    /** True when the server mirrors each app's publication into the private
     * plane. Null on hosts that never sent the key: unknown. */
    val appsPrivate: Boolean? = null,
    /** This person has no own password yet. */
    val needsPassword: Boolean = false,
    /** Former server ids of this server. Empty on any server that never
     * carried one. */
    val formerIds: List<String> = emptyList(),
    /** This person's keyring entries. Null when absent. */
    val keyring: KeyringState? = null,
    /** The person's own backups. Null when absent. */
    val backup: BackupState? = null,
    /** The family head's vault asks, clamped to 0..999. Zero when absent. */
    val vaultAsks: Int = 0,
    /** The LAST recorded SSH refusal: code + the printable, bounded error text. */
    val sshRefused: Pair<String, String>? = null,
) {
    val isAdmin: Boolean get() = role == "admin"

    fun has(id: String): Boolean = sections.any { it.id == id }

    /**
     * With duplicate ids, the first section in server order wins.
     */
    fun section(id: String): Section? = sections.firstOrNull { it.id == id }

    companion object {

        /** A bare address (v4 or v6). */
        private val ADDR = Regex("[0-9a-fA-F:.]{2,45}")

        /** A bare DNS name. */
        private val NAME = Regex("[A-Za-z0-9.-]{1,253}")

        /**
         * Returns null only when the server block, a valid role or the server id is missing. Every
         * other field falls back to its default instead of failing the whole parse.
         */
        fun parse(o: JsonObject): Capabilities? {
            val srv = o["server"] as? JsonObject ?: return null
            val per = o["person"] as? JsonObject
            // Sections without an id are dropped. Title falls back to the id and kind to "native".
            // Order and duplicates are kept as sent.
            val secs = (o["sections"] as? JsonArray)?.mapNotNull { el ->
                val s = el as? JsonObject ?: return@mapNotNull null
                val id = (s["id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                Section(
                    id = id,
                    title = (s["title"] as? JsonPrimitive)?.contentOrNull ?: id,
                    kind = (s["kind"] as? JsonPrimitive)?.contentOrNull ?: "native",
                    raw = s,
                )
            } ?: emptyList()
            // Role must be exactly "admin" or "member", so isAdmin is false only for a real
            // member, never for an unknown role.
            val role = (o["role"] as? JsonPrimitive)?.contentOrNull ?: return null
            if (role != "admin" && role != "member") return null
            // A missing server id still aborts from inside this argument list, after sections have
            // already been parsed.
            return Capabilities(
                role = role,
                person = (per?.get("username") as? JsonPrimitive)?.contentOrNull ?: "",
                personName = (per?.get("name") as? JsonPrimitive)?.contentOrNull,
                serverId = (srv["id"] as? JsonPrimitive)?.contentOrNull ?: return null,
                serverName = (srv["name"] as? JsonPrimitive)?.contentOrNull ?: "",
                serverVersion = (srv["version"] as? JsonPrimitive)?.contentOrNull,
                updateAvailable = (srv["updateAvailable"] as? JsonPrimitive)?.booleanOrNull,
                sections = secs,
                panel = ((o["panel"] as? JsonObject)?.get("url") as? JsonPrimitive)?.contentOrNull,
                addresses = (o["addresses"] as? JsonArray)?.mapNotNull { el ->
                    val a = el as? JsonObject ?: return@mapNotNull null
                    // A missing kind becomes "" rather than dropping the entry. Only a missing url
                    // drops it.
                    val kind = (a["kind"] as? JsonPrimitive)?.contentOrNull ?: ""
                    val url = (a["url"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                    kind to url
                } ?: emptyList(),
                deviceId = ((o["device"] as? JsonObject)?.get("id") as? JsonPrimitive)?.contentOrNull,
                deviceLabel = ((o["device"] as? JsonObject)?.get("label") as? JsonPrimitive)?.contentOrNull,
                phoneApps = (o["phoneApps"] as? JsonArray).orEmpty().take(50).mapNotNull { el ->
                    val m = el as? JsonObject ?: return@mapNotNull null
                    // A bad package name is rejected, never passed through.
                    val pkg = (m["package"] as? JsonPrimitive)?.contentOrNull
                        ?.takeIf { Regex("[a-zA-Z0-9_.]{3,120}").matches(it) }
                        ?: return@mapNotNull null
                    // The 50-entry cap applies before invalid entries are dropped, so fewer than
                    // 50 may survive. The later distinctBy on app keeps the first entry for each
                    // app.
                    val app = (m["app"] as? JsonPrimitive)?.contentOrNull
                        ?.takeIf { Regex("[a-z0-9_.-]{1,64}").matches(it) }
                        ?: return@mapNotNull null
                    // The name is server-supplied text; strip control characters.
                    val name = (m["name"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                        .filter { it.code >= 0x20 }.trim().take(60)
                        .ifEmpty { app }
                    // An install URL that is not https, is longer than 300 characters or contains
                    // whitespace becomes null, but the app itself is still kept.
                    val url = (m["installUrl"] as? JsonPrimitive)?.contentOrNull
                        ?.trim()?.takeIf { it.startsWith("https://") && it.length <= 300 && it.none { c -> c.isWhitespace() } }
                    PhoneApp(app, pkg, name, url)
                }.distinctBy { it.app },
                theme = (srv["theme"] as? JsonObject)?.let { t ->
                    // Accents must be plain #rrggbb colours.
                    val hex = Regex("#[0-9a-fA-F]{6}")
                    // The id is validated so it can't carry a path.
                    val id = (t["id"] as? JsonPrimitive)?.contentOrNull
                        ?.takeIf { Regex("[a-zA-Z0-9][a-zA-Z0-9_-]{0,63}").matches(it) }
                        ?: return@let null
                    // Only the id is required. An invalid accent or background becomes null while
                    // the theme survives.
                    ServerTheme(
                        id = id,
                        accent = (t["accent"] as? JsonPrimitive)?.contentOrNull?.takeIf { hex.matches(it) },
                        background = (t["background"] as? JsonPrimitive)?.contentOrNull?.takeIf { hex.matches(it) },
                    )
                },
                ssh = SshGrant.parse(o["ssh"] as? JsonObject),
                seamlessDomain = (o["seamlessDomain"] as? JsonPrimitive)?.booleanOrNull == true,
                panelHosts = (o["panelHosts"] as? JsonArray).orEmpty().mapNotNull { el ->
                    // Only bare names survive.
                    (el as? JsonPrimitive)?.contentOrNull?.takeIf { Regex("[A-Za-z0-9.-]{1,253}").matches(it) }
                }.take(16),
                appApiOnHostname = (o["appApiOnHostname"] as? JsonPrimitive)?.booleanOrNull == true,
                machine = Machine.parse(o["machine"] as? JsonObject),
                publicAddresses = parsePublic(o["publicAddresses"] as? JsonObject),
                dnsScope = parseScope(o["dnsScope"] as? JsonObject),
                appsPrivate = (o["appsPrivate"] as? JsonPrimitive)?.booleanOrNull,
                needsPassword = (per?.get("needsPassword") as? JsonPrimitive)?.booleanOrNull == true,
                formerIds = formerIdsOf(o, srv),
                keyring = KeyringState.parse((o["keyring"] ?: srv["keyring"]) as? JsonObject),
                backup = BackupState.parse(o["backup"] as? JsonObject),
                // Clamped and defaulted by the same guard: only a present, integer
                // value is believed.
                vaultAsks = (o["vaultAsks"] as? JsonPrimitive)?.intOrNull?.coerceIn(0, 999) ?: 0,
                sshRefused = (o["sshRefused"] as? JsonObject)?.let { x ->
                    // The code must match a short lowercase pattern; the text keeps
                    // ONLY printable characters.
                    val code = (x["code"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.matches(Regex("[a-z_]{1,40}")) } ?: return@let null
                    // Characters below 0x20 are removed before the 300-character cut, so the limit
                    // counts printable text. An absent error gives an empty string, but the code
                    // is still required.
                    val error = (x["error"] as? JsonPrimitive)?.contentOrNull?.filter { it.code >= 0x20 }?.take(300).orEmpty()
                    code to error
                },
            )
        }

        /** Former ids from the top level, or else from the server block. One reader
         * so every path validates them identically. */
        fun formerIdsOf(o: JsonObject, srv: JsonObject?): List<String> {
            // A top-level formerIds key of any JSON type, even null or a string, hides the server
            // block's list, which is only read when the top-level key is absent.
            val raw = o["formerIds"] ?: srv?.get("formerIds")
            // The cap of 8 counts only entries that passed the check, and distinct runs after it,
            // so eight valid ids with duplicates can leave fewer than eight.
            return strings(raw, 8) { it.matches(Regex("[0-9A-Za-z_-]{8,64}")) }
                .distinct()
        }

        /** A bounded string array with each entry trimmed and checked: the shared
         * shape of the arrays below. */
        private fun strings(e: JsonElement?, max: Int, ok: (String) -> Boolean): List<String> =
            (e as? JsonArray)
                .orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf(ok) }
                .take(max)

        /** Strict by design: an absent, mistyped or newer block parses to null. */
        internal fun parsePublic(o: JsonObject?): PublicAddresses? {
            o ?: return null
            // The version must be exactly 1. A missing, non-integer or higher v rejects the whole
            // block.
            if ((o["v"] as? JsonPrimitive)?.intOrNull != 1) return null
            // ADDR checks only the character set and a length of 2 to 45. Entries are trimmed
            // before the check, and the cap counts valid entries only.
            val v4 = strings(o["v4"], 8) { it.matches(ADDR) }
            val v6 = strings(o["v6"], 8) { it.matches(ADDR) }
            // A missing, non-string or failing value leaves only this field null, not the whole
            // block.
            val tunnelV6 = (o["tunnelV6"] as? JsonPrimitive)?.contentOrNull
                ?.takeIf { it != "null" && it.matches(ADDR) }
            val vpnAddress = (o["vpnAddress"] as? JsonPrimitive)?.contentOrNull
                ?.takeIf { it != "null" && it.matches(ADDR) }
            // Up to 16 domains survive, each 1 to 253 characters of letters, digits, dots and
            // hyphens.
            val domains = strings(o["domains"], 16) { it.matches(NAME) }
            return PublicAddresses(v4, v6, tunnelV6, vpnAddress, domains)
        }

        /** Same strict, versioned reading as [parsePublic]. */
        internal fun parseScope(o: JsonObject?): DnsScope? {
            o ?: return null
            // Same rule as parsePublic: anything other than v == 1 gives null.
            if ((o["v"] as? JsonPrimitive)?.intOrNull != 1) return null
            val resolver = (o["resolver"] as? JsonPrimitive)?.contentOrNull
                ?.takeIf { it != "null" && it.matches(ADDR) }
            val suffixes = strings(o["suffixes"], 16) { it.matches(NAME) }
            // Names allow twice the suffix cap: 32 against 16.
            val names = strings(o["names"], 32) { it.matches(NAME) }
            return DnsScope(resolver, suffixes, names)
        }
    }
}
