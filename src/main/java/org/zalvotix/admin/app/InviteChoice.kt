/*
 * Lists four choices for what a one-time link grants, each pairing a title with a short summary
 * line.
 */
package org.zalvotix.admin.app

/**
 * What the one-time link grants.
 */
enum class InviteChoice(val title: String, val line: String) {
    EVERYDAY("Everyday apps", "Files, photos, music, chat · not settings"),
    EVERYTHING("Everything", "Every app, as a member"),
    PICK("Let me pick", "Tick the apps one by one"),
    ADMIN("Help run it", "Admin · can change settings"),
}
