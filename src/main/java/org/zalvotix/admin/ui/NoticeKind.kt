/*
 * Maps a notification to one of seven kinds, each with its own tint and icon; of picks the kind
 * first from the server's event key and, failing that, from keywords in the title.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** What a notification is about, for its card and its tint. */
enum class NoticeKind {
    UPDATE, BACKUP, SECURITY, HEALTH, NEEDS, DEVICE, OTHER;

    /**
     * DEVICE and OTHER fall to the else branch and share cyan with UPDATE.
     */
    val tint: Color
        get() = when (this) {
            UPDATE -> Lp.cyan
            BACKUP -> Lp.violet
            SECURITY -> Lp.orange
            HEALTH -> Lp.green
            NEEDS -> Lp.amber
            else -> Lp.cyan
        }

    val icon: ImageVector
        get() = when (this) {
            UPDATE -> LpIcons.update
            BACKUP -> LpIcons.drive
            SECURITY -> LpIcons.shield
            HEALTH -> LpIcons.activity
            NEEDS -> LpIcons.warn
            DEVICE -> LpIcons.key
            OTHER -> LpIcons.bell
        }

    companion object {
        /** Read the type from the server's own `event` key; otherwise guess it
         * from the title. */
        fun of(event: String, title: String): NoticeKind {
            // An exact, case-sensitive match wins; any other event value, including an empty one,
            // falls through to the title checks.
            when (event) {
                "health" -> return HEALTH
                "backups" -> return BACKUP
                "updates" -> return UPDATE
                "security" -> return SECURITY
                "needs_you" -> return NEEDS
            }
            return when {
                // Backup is tested before update, so a title like "Updated backups" comes out as
                // BACKUP.
                Regex("""\bbackups?\b|backed up""", RegexOption.IGNORE_CASE).containsMatchIn(title) -> BACKUP
                Regex("""\b(?:update|updated|upgrade|upgraded)\b""", RegexOption.IGNORE_CASE).containsMatchIn(title) -> UPDATE
                else -> OTHER
            }
        }
    }
}
