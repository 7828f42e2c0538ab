package org.zalvotix.admin.app

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Checks whether a stored account JSON holds a complete vault signup: an email,
 * a non-blank masterPasswordHash and userSymmetricKey, and a userAsymmetricKeys object.
 */
object VaultLinkSignup {

    /** True when [json] is a complete signup for [email] (compared trimmed and case-insensitively). */
    fun forEmail(json: String, email: String): Boolean {
        // A blank argument never matches, so a record whose stored email is blank or all spaces
        // cannot pass.
        if (email.isBlank()) return false
        return try {
            val o = Json.parseToJsonElement(json) as? JsonObject ?: return false
            // The stored email is trimmed and lowercased, while [email] is only lowercased.
            str(o, "email")?.trim()?.lowercase() == email.lowercase() &&
                !str(o, "masterPasswordHash").isNullOrBlank() &&
                !str(o, "userSymmetricKey").isNullOrBlank() &&
                o["userAsymmetricKeys"] is JsonObject
        } catch (e: Exception) {
            // Malformed JSON reads as an incomplete signup instead of throwing.
            false
        }
    }

    /** True when [json] is a complete signup for the fixed vault account email. */
    fun forVaultAccount(json: String): Boolean {
        return try {
            val o = Json.parseToJsonElement(json) as? JsonObject ?: return false
            // Exact, case-sensitive match with no trimming, unlike forEmail.
            str(o, "email") == "vault@librevault.invalid" &&
                !str(o, "masterPasswordHash").isNullOrBlank() &&
                !str(o, "userSymmetricKey").isNullOrBlank() &&
                o["userAsymmetricKeys"] is JsonObject
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Only JSON string primitives count; numbers, booleans, JSON null and nested values give null.
     */
    private fun str(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
