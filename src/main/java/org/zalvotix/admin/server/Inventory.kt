package org.zalvotix.admin.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.appJson

/**
 * Inventario tipado del servidor remoto, obtenido del JSON del bloque de inventario
 * o de la salida reducida `mode=scoped`. Los campos que no pudieron leerse quedan
 * null. `parse` devuelve null si no hay una línea de inventario válida.
 */
data class Inventory(
    val hostname: String?, val os: String?, val encrypted: Boolean?,
    val sshPort: Int?, val permitRoot: String?, val passwordAuth: Boolean?,
    val keyOnly: Boolean?, val sshHostKeys: Map<String, String>,   // tipo→"SHA256:…"
    val dropbearInstalled: Boolean?, val dropbearPort: Int?,
    val dropbearKeys: List<KeyEntry>, val dropbearHostKeys: Map<String, String>,
    val dropbearInInitramfs: Boolean?,
    val crowdsecInstalled: Boolean?, val crowdsecRunning: Boolean?, val ufw: String?,
    val unattended: Boolean?, val issues: List<Issue>,
) {
    /**
     * With duplicate ids, the first one wins.
     */
    fun issue(id: String): Issue? = issues.firstOrNull { it.id == id }

    /** Fingerprints del SSH como "TIPO SHA256:…". */
    fun sshFingerprints(): List<String> = sshHostKeys.map { (t, fp) -> "${t.uppercase()} $fp" }

    /** Fingerprints de las claves de host de Dropbear como "TIPO SHA256:…". */
    fun unlockFingerprints(): List<String> = dropbearHostKeys.map { (t, fp) -> "${t.uppercase()} $fp" }

    companion object {
        /**
         * ¿El texto contiene un rechazo de sudo (el usuario no puede usar sudo, o no
         * hay TTY/terminal)? Un fallo por contraseña incorrecta trae un mensaje
         * distinto y no cae aquí.
         */
        fun sudoRefused(text: String): Boolean {
            // Lowercased so matching ignores case.
            val t = text.lowercase()
            return t.contains("sudo:") && (
                t.contains("a password is required") ||
                t.contains("not allowed") ||
                t.contains("may not run sudo") ||
                t.contains("not in the sudoers") ||       // el admin no es sudoer
                t.contains("no tty present") ||
                t.contains("a terminal is required"))
        }

        /**
         * Salida reducida (`mode=scoped`) sin sudo: solo el estado de autenticación
         * por contraseña, el puerto y los fingerprints del SSH. Exige `pw=` con
         * "on"/"off" y el marcador final `scoped-end`; si falta algo devuelve null.
         * El resto de campos queda null/vacío.
         */
        fun parseScoped(text: String): Inventory? {
            val t = text.lineSequence().map { it.trim() }.toList()
            // Must be an exact line after trimming. A marker with other text on the same line does
            // not count.
            if ("scoped-end" !in t) return null   // salida incompleta
            // Only the first pw= line counts. Any value other than on/off makes the whole result
            // null.
            val pw = t.firstOrNull { it.startsWith("pw=") }
                ?.removePrefix("pw=")?.trim()?.lowercase()
                ?.takeIf { it == "on" || it == "off" } ?: return null
            // A missing or non-numeric port leaves sshPort null without rejecting the output.
            val port = t.firstOrNull { it.startsWith("port=") }?.removePrefix("port=")?.trim()?.toIntOrNull()
            // hk=<tipo> SHA256:… → tipo a fingerprint
            val hostKeys = t.filter { it.startsWith("hk=") }.mapNotNull { line ->
                val parts = line.removePrefix("hk=").split(' ')
                // Splits on single spaces, so a double space leaves an empty second part and the
                // line is dropped. Tokens after the fingerprint are ignored. Example: "hk=ed25519
                // SHA256:abc" gives "ed25519" to "SHA256:abc". With a repeated type, the later
                // line wins.
                if (parts.size < 2 || !parts[1].startsWith("SHA256:")) return@mapNotNull null
                parts[0] to parts[1]
            }.toMap()
            // In this mode passwordAuth and keyOnly are never null and are always opposite.
            return Inventory(
                hostname = null, os = null, encrypted = null,
                sshPort = port, permitRoot = null, passwordAuth = pw == "on", keyOnly = pw == "off",
                sshHostKeys = hostKeys,
                dropbearInstalled = null, dropbearPort = null, dropbearKeys = emptyList(),
                dropbearHostKeys = emptyMap(), dropbearInInitramfs = null,
                crowdsecInstalled = null, crowdsecRunning = null, ufw = null, unattended = null,
                issues = emptyList(),
            )
        }

        /**
         * Toma la última línea JSON `{…"mode"…}` de la salida. `null` si no hay
         * ninguna o no se puede parsear.
         */
        fun parse(text: String): Inventory? {
            // Only the last line that, once trimmed, starts with "{", ends with "}" and contains
            // "mode" is used, so earlier matching lines are ignored. The whole object must sit on
            // one line.
            val line = text.lineSequence().map { it.trim() }.lastOrNull {
                it.startsWith("{") && it.contains("\"mode\"") && it.endsWith("}")
            } ?: return null
            // Malformed JSON, or a root that is not an object, gives null instead of throwing.
            val root = try { appJson.parseToJsonElement(line).jsonObject } catch (e: Exception) { return null }

            // A missing or non-object section leaves all of its fields null or empty.
            val ssh = root["ssh"].obj
            val db = root["dropbear"].obj
            val cs = root["crowdsec"].obj
            val fw = root["firewall"].obj
            return Inventory(
                hostname = root["hostname"].str,
                os = root["os"].str,
                encrypted = root["encrypted"].bool,
                sshPort = ssh?.get("port").int,
                permitRoot = ssh?.get("permit_root").str,
                passwordAuth = ssh?.get("password_auth").bool,
                keyOnly = ssh?.get("key_only").bool,
                sshHostKeys = ssh?.get("hostkey_fp").fps(),
                dropbearInstalled = db?.get("installed").bool,
                dropbearPort = db?.get("port").int,
                dropbearKeys = ((db?.get("keys") as? JsonArray) ?: emptyList()).mapNotNull { el ->
                    val o = el.obj ?: return@mapNotNull null
                    // Missing type, comment or options become "".
                    KeyEntry(
                        fp = o["fp"].str ?: return@mapNotNull null,
                        type = o["type"].str ?: "",
                        comment = o["comment"].str ?: "",
                        options = o["options"].str ?: "",
                    )
                },
                dropbearHostKeys = db?.get("hostkey_fp").fps(),
                dropbearInInitramfs = db?.get("in_initramfs").bool,
                crowdsecInstalled = cs?.get("installed").bool,
                crowdsecRunning = cs?.get("running").bool,
                ufw = fw?.get("ufw").str,
                unattended = root["unattended_upgrades"].bool,
                issues = ((root["issues"] as? JsonArray) ?: emptyList()).mapNotNull { el ->
                    val o = el.obj ?: return@mapNotNull null
                    // Level defaults to "warn" when absent.
                    Issue(id = o["id"].str ?: return@mapNotNull null,
                        level = o["level"].str ?: "warn", text = o["text"].str ?: "")
                },
            )
        }

        private val JsonElement?.obj: JsonObject? get() = this as? JsonObject
        /**
         * Blank strings and JSON null both read as missing. So a key entry with a blank fp, or an
         * issue with a blank id, is dropped.
         */
        private val JsonElement?.str: String?
            get() = (this as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        /**
         * A value that is not an integer or does not fit in Int reads as null, not as a failure.
         */
        private val JsonElement?.int: Int? get() = (this as? JsonPrimitive)?.intOrNull
        private val JsonElement?.bool: Boolean? get() = (this as? JsonPrimitive)?.booleanOrNull
        /** `{"ECDSA":"SHA256:…","ED25519":"SHA256:…"}` → map, conservando SOLO los
         *  fp con forma SHA256:…, así un valor malformado no se cuela como
         *  "fingerprint".
         */
        private fun JsonElement?.fps(): Map<String, String> {
            val o = this as? JsonObject ?: return emptyMap()
            return o.mapNotNull { (k, v) ->
                val fp = v.str ?: return@mapNotNull null
                if (fp.startsWith("SHA256:")) k to fp else null
            }.toMap()
        }
    }
}
