package org.zalvotix.admin.ssh

import kotlin.io.encoding.Base64

/**
 * The authorized_keys comment that names which app, person and device
 * hold a key.
 *
 * Form: `app:person@device:hex`, where `hex` is the first 6 hex digits of
 * the key's SHA256 fingerprint.
 */
object KeyComment {

    /** The apps whose keys carry this comment. */
    val APPS = listOf("zalvotix-app", "librevault", "librevpn")

    private val RE = Regex("(libreportal-app|librevault|librevpn):([a-z0-9][a-z0-9._-]*)@([A-Za-z0-9._-]+):([0-9a-f]{6})")

    /**
     * Device names pass through untouched if clean. Anything other than
     * letters, digits and `._-` becomes a dash, runs of dashes collapse,
     * and the result is clipped to 32 characters.
     */
    fun deviceName(raw: String): String {
        // The 33..126 check keeps only printable ASCII, so non-ASCII letters such as `é` also
        // become dashes. For example, "My Phone!!" becomes "My-Phone--", then "My-Phone-", then
        // "My-Phone".
        val cleaned = raw.map { c ->
            if (c.code in 33..126 && (c.isLetterOrDigit() || c in "._-")) c else '-'
        }.joinToString("").replace(Regex("-{2,}"), "-").trim('-').take(32).trim('-')
        // Input with no usable characters, such as "!!!", cleans to empty.
        return cleaned.ifEmpty { "device" }
    }

    /** A lowercase, comment-safe person name, or "owner" when [raw] isn't one. */
    fun person(raw: String?): String {
        val clean = raw?.trim()?.lowercase()
        // Input is lowercased before matching, so "Alice" is accepted as "alice".
        return if (clean != null && clean.matches(Regex("[a-z0-9][a-z0-9._-]{0,31}")) && '@' !in clean) clean else "owner"
    }

    /**
     * A key's comment. `fingerprint` is `SHA256:<base64>`; if it can't be
     * decoded the hex part falls back to "000000".
     */
    fun make(app: String, person: String?, device: String, fingerprint: String): String {
        // An unknown app throws IllegalArgumentException.
        require(app in APPS) { "app" }
        val fp = fingerprint.removePrefix("SHA256:")
        // The fingerprint is unpadded; tolerate a padded one all the same.
        val bytes = runCatching { Base64.Default.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL).decode(fp) }
            .getOrDefault(ByteArray(0))
        val hex = bytes.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
            .ifEmpty { "000000" }
        return "$app:${person(person)}@${deviceName(device)}:${hex.take(6)}"
    }

    class Parsed(val app: String, val person: String, val device: String, val id: String)

    /** Null when the label isn't in this form, rather than throwing. */
    fun parse(label: String): Parsed? {
        /**
         * The whole trimmed label must match, and the app must be one of [APPS].
         */
        val match = RE.matchEntire(label.trim()) ?: return null
        return Parsed(match.groupValues[1], match.groupValues[2], match.groupValues[3], match.groupValues[4])
    }
}
