package org.zalvotix.admin.app

import org.zalvotix.admin.ui.AppNames

/** One task run on a server, seen from the app. */
class ServerTask(
    val serverId: String,
    val id: String,
    val command: String,
    val status: String,
    val type: String,
    val app: String,
    val startedAt: String,
    val finishedAt: String,
    /** The last thing it reported doing. */
    val step: String,
    val error: String,
    /** Percent done, or null when there is no number to give. */
    val pct: Int? = null,
    ) {
    /**
     * A queued task counts as running, so it shows as in progress before it starts.
     */
    val running get() = status == "running" || status == "queued"
    /**
     * A status that is neither running nor failed counts as done in the title.
     */
    val failed get() = status == "failed" || status == "error"

    /** A short title anyone can read, built from the command that was run. */
    val title: String
        get() {
            // A DNS move is checked before the "zalvotix " prefix is stripped. For example,
            // "dnsmove:example.org" while running gives "Moving DNS · example.org".
            if (command.startsWith("dnsmove:")) {
                val domain = command.removePrefix("dnsmove:")
                val word = when {
                    failed -> "DNS move didn't finish"
                    running -> "Moving DNS"
                    else -> "DNS moved"
                }
                return "$word · $domain"
            }
            val asked = command.removePrefix("zalvotix ").trim()
            // A blank app counts as none. The name then comes from the word after the subcommand:
            // "zalvotix app install nextcloud --x" gives "Install nextcloud".
            val old = app.ifBlank { null }?.let(AppNames::of)
            return when {
                asked.startsWith("update apply") -> "Update ZalvoTix"
                asked.startsWith("app install") -> "Install " + (old ?: asked.removePrefix("app install ").substringBefore(' '))
                asked.startsWith("app update") -> "Update " + (old ?: asked.removePrefix("app update ").substringBefore(' '))
                asked.startsWith("app uninstall") -> "Uninstall " + (old ?: asked.removePrefix("app uninstall ").substringBefore(' '))
                asked.startsWith("backup") -> "Back up" + (if (old != null) " $old" else "")
                // Any other command is capitalised and cut to 48 characters.
                asked.startsWith("cleanup") -> "Tidy up"
                else -> asked.replaceFirstChar { it.uppercase() }.take(48)
            }
        }
}
