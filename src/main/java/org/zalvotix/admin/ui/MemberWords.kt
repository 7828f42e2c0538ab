package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.SharedFolder

/**
 * The plain-language sentences of the member screens, out of their callsites.
 */
object MemberWords {

    /** A positive count in words, or null when there is nothing to count. */
    fun count(n: Int?, one: String = "item", many: String = "${one}s"): String? =
        n?.takeIf { it > 0 }?.let { plural(it, one, many) }

    /** "All N installed" when every app is on, "X of N installed" otherwise. */
    fun installed(on: Int, of: Int): String =
        if (on == of) (if (of == 1) "Installed" else "All $of installed")
        else "$on of $of installed"

    // ── Shared folders. A line built of whatever the wire actually gave ──
    /** One folder's description line, or nothing rather than a dash. */
    fun folderLine(f: SharedFolder): String? {
        // Each part is left out when the wire did not send it, so a folder with neither field gets
        // no line.
        val bits = listOfNotNull(
            f.files?.let { plural(it.toInt(), "file") },
            f.direction?.let { direction(it) },
        )
        // An empty list joins to "", and ifBlank turns that into null so callers show nothing.
        return bits.joinToString(" · ").ifBlank { null }
    }

    /** A sync direction in a word. Words this build does not know are read through. */
    fun direction(d: String): String = when (d) {
        "up", "from-phone" -> "From your devices"
        "down", "to-phone" -> "To your devices"
        "both", "both-ways", "sync" -> "Both ways"
        else -> d.replace('-', ' ').replaceFirstChar { it.uppercase() }
    }

    /** A folder's icon by kind. */
    fun folderIcon(kind: String): ImageVector = when (kind) {
        "photos" -> LpIcons.photos
        "music" -> LpIcons.music
        "video" -> LpIcons.video
        else -> LpIcons.folder
    }

    /** Why the folders list is empty, in full sentences, or null when it is not. */
    fun foldersEmpty(state: String, any: Boolean): String? = when {
        // Order matters: only ready with folders has no message, and ready without any falls
        // through to the next line.
        state == "ready" && any -> null
        state == "ready" || state == "none-for-you" -> "No folder is shared with you yet."
        state == "not-set-up" -> "This server hasn't set up shared folders."
        else -> "Shared folders aren't available right now."
    }

    // ── Private network ─────────────────────────────────────────────
    /** Why the network area is empty, in full sentences. Null when it has rows. */
    fun vpnEmpty(available: Boolean, canMake: Boolean, devices: Int): String? = when {
        // Checked first, so an off network never mentions devices, whatever the count.
        !available -> "The private network is off on this server."
        // canMake only changes the wording at zero devices; any device count above zero gives
        // null.
        canMake && devices == 0 -> "You have no device on it yet."
        devices == 0 -> "You have no device on it."
        else -> null
    }

    // ── Notices ──────────────────────────────────────────────────────
    /** What is waiting on the person, or that it is still being checked. */
    fun notices(n: Int?): String = when {
        // Null means the count has not arrived yet, kept apart from zero so "Nothing new" never
        // shows early.
        n == null -> "Checking…"
        n == 0 -> "Nothing new"
        else -> "$n waiting"
    }
}
