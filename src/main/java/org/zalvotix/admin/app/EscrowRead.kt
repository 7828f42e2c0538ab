/*
 * Turns the server's escrow replies into app values and opens the sealed key bundle they carry.
 * status and refusal sort replies by the ok flag under the escrow schema. sealedOf pulls out the
 * bundle id and its sealed box, open decrypts that box with the app's X25519 private key, and
 * bundle parses the plaintext, so callers go sealedOf, open, then bundle. open derives a keystream
 * key and a MAC key from one X25519 exchange, and it checks the MAC before decrypting.
 */
package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlin.io.encoding.Base64
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Crypto

/** Reads the server's escrow replies. */
object EscrowRead {
    /** Field names allowed in plaintext. */
    val PLAIN_FIELDS = setOf(
        "Engine",
        "Enabled",
        "Host",
        "Port",
        "User",
        "Path",
        "Auth",
        "Rest user",
        "URI",
        "CA file",
        "S3 access key",
        "B2 account id",
        "Azure account",
        "GCS project",
        "Path mode",
        "Local path",
        "Index",
        "Location",
        "Type",
    )

    /**
     * Label hashed into every key-expansion round, so keys derived under a different label differ
     * and their boxes fail the MAC.
     */
    private const val INFO = "librebackup-escrow-1"
    /**
     * Prefix of the MAC input, binding each tag to this format.
     */
    private const val TAG = "lp-escrow-1"

    /**
     * Only string-typed primitives count, so a JSON number or boolean here yields null, not its
     * text.
     */
    private fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun JsonElement?.int(): Int? = (this as? JsonPrimitive)?.longOrNull?.toInt()

    private fun JsonElement?.bool(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull

    /**
     * Returns null when the output isn't JSON, the schema isn't escrow, ok is exactly false, or
     * state is missing; a missing ok still passes. items falls back to 0, and key_registered
     * counts only when literally true.
     */
    fun status(out: String): EscrowStatus? {
        val o = LpCli.json(out) ?: return null
        if (!LpCli.schemaOf(o).startsWith("zalvotix.escrow/") || o["ok"].bool() == false) return null
        val state = o["state"].str() ?: return null
        return EscrowStatus(state, o["items"].int() ?: 0, o["key_registered"].bool() == true)
    }

    /** The server's own refusal, in words fit to show. null = not one. */
    fun refusal(out: String): String? {
        val o = LpCli.json(out) ?: return null
        // Only ok exactly false makes a refusal; a reply without ok belongs to status.
        if (!LpCli.schemaOf(o).startsWith("zalvotix.escrow/") || o["ok"].bool() != false) return null
        val err = o["error"] as? JsonObject
        return when (err?.get("code").str()) {
            "missing_tool" -> "The server needs jq and python3 for this."
            "not_allowed" -> "Only the owner's login on the server can copy its backup keys."
            "bad_items" -> err?.get("message").str() ?: "The backup keys are incomplete."
            else -> err?.get("message").str() ?: "The server refused."
        }
    }

    fun sealedOf(out: String): Pair<String, JsonObject>? {
        val o = LpCli.json(out) ?: return null
        // There is no schema check here: any object with a string bundle and an object sealed
        // qualifies.
        val id = o["bundle"].str() ?: return null
        val sealed = o["sealed"] as? JsonObject ?: return null
        return id to sealed
    }

    private fun hkdf(
        cr: Crypto,
        shared: ByteArray,
        salt: ByteArray,
    ): ByteArray {
        // The salt keys an HMAC over the shared secret. Each round then hashes the previous block,
        // the label and a one-byte counter, and with 32-byte blocks two rounds (n = 1, 2) fill the
        // 64 bytes.
        val prk = cr.hmacSha256(salt, shared)
        var t = ByteArray(0)
        var okm = ByteArray(0)
        var n = 1
        while (okm.size < 64) {
            t = cr.hmacSha256(prk, t + INFO.encodeToByteArray() + byteArrayOf(n.toByte()))
            okm += t
            n++
        }
        return okm.copyOf(64)
    }

    /** Constant-time comparison, so it reveals nothing about where a mismatch begins. */
    private fun eq(
        a: ByteArray,
        b: ByteArray,
    ): Boolean {
        if (a.size != b.size) return false
        var d = 0
        // ORs every byte difference together with no early exit; only a length mismatch returns
        // sooner.
        for (i in a.indices) d = d or (a[i].toInt() xor b[i].toInt())
        return d == 0
    }

    /** null = tampered or malformed. */
    fun open(
        cr: Crypto,
        priv: ByteArray,
        box: JsonObject,
    ): ByteArray? =
        try {
            // A missing or non-string field throws at !!, and bad Base64 throws too; the catch
            // turns both into null.
            val epk = Base64.Default.decode(box["epk"].str()!!)
            val nonce = Base64.Default.decode(box["nonce"].str()!!)
            val ct = Base64.Default.decode(box["ct"].str()!!)
            val tag = Base64.Default.decode(box["tag"].str()!!)
            if (epk.size != 32) {
                null
            } else {
                val pub = cr.x25519Public(priv)
                // The salt binds the sender's ephemeral key and our own public key into both
                // derived keys.
                val okm = hkdf(cr, cr.x25519Shared(priv, epk), epk + pub)
                val enc = okm.copyOfRange(0, 32)
                val mac = okm.copyOfRange(32, 64)
                // The tag covers the label, epk, nonce and ciphertext and is checked before
                // decrypting, so a bad box yields null and no plaintext.
                if (!eq(cr.hmacSha256(mac, TAG.encodeToByteArray() + epk + nonce + ct), tag)) {
                    null
                } else {
                    val out = ByteArray(ct.size)
                    var off = 0
                    var ctr = 0L
                    while (off < ct.size) {
                        // Each block is HMAC(enc, nonce + 8-byte big-endian counter); ctr 1
                        // appends seven zero bytes then 1.
                        val block =
                            cr.hmacSha256(
                                enc,
                                nonce + ByteArray(8) { (ctr shr (56 - 8 * it)).toByte() },
                            )
                        // A 70-byte ciphertext uses blocks at offsets 0, 32 and 64, the last one
                        // cut to 6 bytes.
                        val n = minOf(block.size, ct.size - off)
                        for (i in 0 until n) out[off + i] = (ct[off + i].toInt() xor block[i].toInt()).toByte()
                        off += 32
                        ctr++
                    }
                    out
                }
            }
        } catch (e: Exception) {
            null
        }

    fun bundle(
        id: String,
        plain: ByteArray,
    ): EscrowBundle? {
        val o = runCatching { appJson.parseToJsonElement(plain.decodeToString()) as? JsonObject }.getOrNull() ?: return null
        val items =
            (o["items"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull {
                val x = it as? JsonObject ?: return@mapNotNull null
                EscrowItem(
                    x["id"].str() ?: return@mapNotNull null,
                    x["secret"].str() ?: return@mapNotNull null,
                    ((x["fields"] as? JsonObject) ?: JsonObject(emptyMap())).mapNotNull { (k, v) -> v.str()?.let { k to it } }.toMap(),
                )
            }
        return EscrowBundle(id, items)
    }

    /** Whether [id] has the 'locN:kind' form. */
    fun plainId(id: String): Boolean = Regex("""loc[0-9]{1,4}:(repo|ssh_pass|ssh_key|rest_password|s3_secret|b2_key|azure_key)""").matches(id)

    /** The N of a 'locN:kind' id, or null. */
    fun placeOf(id: String): Int? = if (plainId(id)) id.removePrefix("loc").substringBefore(':').toIntOrNull() else null
}
