package org.zalvotix.admin.bank

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.model.Server

/**
 * Works out where an admin-access line came from, and who it belongs to, from its comment.
 * Checks run in order and the first match wins. A comment that none of the known forms
 * matches comes back null.
 */
object KeyOrigins {

    /** Shown for a recognised token that cannot be tied to a server or device here. */
    val UNKNOWN_TITLE = "${Brand.name} key (unknown install)"

    val OTHER_DEVICE_TITLE = "Another of Your Devices (${Brand.name})"
    const val OLD_VAULT_TITLE = "Old Server Key"

    const val LIBREACCESS_LINE = "Added by LibreAccess"

    // A trailing `libreaccess:<digits>` tag, either alone or after whitespace.
    private val LIBREACCESS_MARK = Regex("(^|\\s)libreaccess:[0-9]{1,12}$")

    /** True when a line carries the LibreAccess tag, a trailing `libreaccess:<digits>`. */
    fun addedByLibreAccess(comment: String?): Boolean =
        comment != null && LIBREACCESS_MARK.containsMatchIn(comment.trim())

    /**
     * Prefixes match case-insensitively, but names and ids are read from the trimmed original
     * comment, so their case is kept.
     */
    fun of(comment: String, on: Server, servers: List<Server>, devices: List<EnrolledDevice>): KeyOrigin? {
        val c = comment.trim()
        if (c.isEmpty()) return null
        val low = c.lowercase()
        // Read-only status key, tied to the server it sits on.
        if (low.startsWith("libreadmin-status"))
            return KeyOrigin(title = "Read-only Status Key", belongsTo = "${on.name} (${Brand.name})",
                purpose = "Read-only status", server = on)
        // Former LibreVault server key.
        if (low.startsWith("libreadmin-key"))
            return KeyOrigin(title = OLD_VAULT_TITLE, belongsTo = "LibreVault",
                purpose = "An earlier server key, replaced by a newer one")
        // Enrolled device sign-ins; the name follows the first space.
        if (low.startsWith("zalvotix-device") || low.startsWith("zalvotix-helper")) {
            // With no space the name is empty, so the owner falls back to the brand key label and
            // the name is null.
            val name = c.substringAfter(' ', "").trim()
            val helper = low.startsWith("zalvotix-helper")
            val who = if (name.isEmpty()) "${Brand.name} Key" else "$name (${Brand.name})"
            return KeyOrigin(who, name.ifEmpty { null },
                purpose = if (helper) "Helper for scripts on that computer" else "Device sign-in")
        }
        // Tokens for the root key, the device-client app, the backup pull and a move,
        // matched by prefix and optionally followed by an id.
        val embedded = listOf("zalvotix-root", "zalvotix-app", "librebackup-app", "lp-move")
        // A comment that starts with none of these tags is not a known form and gives null.
        val tag = embedded.firstOrNull { low.startsWith(it) } ?: return null
        val purpose = when (tag) {
            "zalvotix-root" -> "Admin sign-in"
            "librebackup-app" -> "Backup pulls"
            "zalvotix-app" -> "Device sign-in"
            else -> "Move"                              // lp-move
        }
        // The id after the tag, without separators (underscores kept).
        val ours = c.drop(tag.length).trimStart(':', '-', ' ').trim()
        // The id after the tag with underscores also stripped; a `d_` prefix is dropped
        // unless a device carries that exact id.
        val parts = c.drop(tag.length).trimStart(':', '-', '_', ' ').trim()
        // For example, "zalvotix-root:_d_abc" gives ours "_d_abc" and parts "d_abc". With no
        // device "d_abc", the id becomes "abc".
        val dId = if (parts.startsWith("d_") && devices.none { it.id == parts }) parts.removePrefix("d_") else parts
        // Servers are tried before devices, so an id carried by both resolves to the server. A
        // blank id matches nothing.
        val server = if (dId.isEmpty()) null else servers.firstOrNull { it.id.equals(dId, true) || it.id.equals(ours, true) }
        if (server != null)
            return KeyOrigin(title = "${server.name} (${Brand.name})", belongsTo = "${server.name} (${Brand.name})",
                purpose = purpose, server = server)
        val device = if (dId.isEmpty()) null else devices.firstOrNull {
            // A device stored with a `d_` prefix also matches the bare id.
            it.id.equals(dId, true) || it.id.equals(ours, true) || it.id.removePrefix("d_").equals(dId, true) }
        if (device != null)
            return KeyOrigin(title = "${device.name} (${Brand.name})", belongsTo = device.name,
                purpose = purpose, device = device)
        // An id that matches nothing here: a `d_`-stamped id or a backup pull counts as
        // another device's; moves never do.
        if (tag != "lp-move" && (dId.isNotEmpty() || ours.isNotEmpty())
            && (parts.startsWith("d_") || tag == "librebackup-app"))
            return KeyOrigin(OTHER_DEVICE_TITLE, "Another of your devices", purpose, null, null, false)
        // Reached with no id, with an unmatched unstamped non-backup id, or with any unmatched
        // move.
        return KeyOrigin(UNKNOWN_TITLE, null, purpose, null, null, false)
    }
}
