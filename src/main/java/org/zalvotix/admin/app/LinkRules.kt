package org.zalvotix.admin.app

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.SecretField

/**
 * Rules for linking a provider account, held in one place.
 */
object LinkRules {
    /**
     * The fields to ask for: those the app fills in itself are left out.
     */
    fun shown(info: ProviderInfo): List<SecretField> = info.fields.filterNot { it.auto }

    /**
     * A clipboard that holds something matching a field's pattern offers to fill that field in.
     */
    fun fromClipboard(info: ProviderInfo, text: String?): Map<String, String> {
        val t = text?.trim().orEmpty()
        // A null, empty or longer-than-400-character clipboard offers nothing.
        if (t.isEmpty() || t.length > 400) return emptyMap()
        // The whole trimmed text must match the pattern, and the first matching field in list
        // order wins.
        val field = info.fields.firstOrNull { it.shape != null && t.matches(Regex(it.shape)) } ?: return emptyMap()
        return mapOf(field.key to t)
    }

    /** Password-style dots, keeping the last four characters so it can be recognised. */
    fun mask(v: String): String =
        if (v.length <= 4) "\u2022".repeat(v.length) else "\u2022".repeat(8) + v.takeLast(4)

    /** An IPv4 or IPv6 address. */
    fun isAddress(s: String): Boolean =
        s.trim().matches(Regex("\\d{1,3}(?:\\.\\d{1,3}){3}")) ||
            (':' in s && s.trim().matches(Regex("[0-9a-fA-F:]{3,45}")))

    /**
     * Replaces Namecheap's allow-list refusal with one line naming the address to add.
     */
    fun problem(info: ProviderInfo, message: String, ip: String): String {
        // Only this exact Namecheap message is replaced; any other wording passes through
        // unchanged.
        if (info.id == "namecheap" && message == "Namecheap does not accept requests from that address. Add this computer's public address to the allowed list on Namecheap's API page, and type the same one here.")
            // With no address to name, the original message is kept.
            return if (ip.isNotBlank()) "Namecheap hasn't allowed $ip yet — add it under Whitelisted IPs, then try again."
            else message
        return message
    }

    /** Two to five steps are spelled out in words. */
    fun stepsTitle(n: Int) = when (n) {
        // Any other count is given as a number, so 7 reads "7 steps".
        2 -> "Two quick steps"
        3 -> "Three quick steps"
        4 -> "Four quick steps"
        5 -> "Five quick steps"
        else -> "$n steps"
    }

    /** What a provider is for, in plain words. */
    fun line(info: ProviderInfo): String {
        // DNS and DOMAINS are checked first, so a provider that also offers SERVERS still gets the
        // web-address line.
        val j = info.jobs.map { it.name }
        return when {
            "DNS" in j || "DOMAINS" in j -> "So ${Brand.name} can fix your web addresses"
            "SERVERS" in j -> "So ${Brand.name} can set up servers there"
            "STORAGE" in j -> "So ${Brand.name} can keep backups there"
            else -> "So ${Brand.name} can work with your account"
        }
    }

    /** What connecting means, with a default for providers that don't say. */
    fun info(info: ProviderInfo): String =
        info.linkInfo
            ?: ("${info.name} has no \"approve\" button, so you copy its key across. It is checked once " +
                "with a read-only question and kept only in your vault. You can delete the key on " +
                "${info.name}'s site at any time.")
}
