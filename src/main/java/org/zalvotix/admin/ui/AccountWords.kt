package org.zalvotix.admin.ui

import org.zalvotix.admin.model.plural

/**
 * The plain words for the user-account screen: an avatar of initials,
 * a role and how many devices an account is signed in on.
 */
internal object AccountWords {

    /** The avatar letters: a person's initials, or a guess otherwise. */
    fun initials(name: String): String {
        // Splits on spaces, dots, underscores and hyphens and drops the empty pieces, so
        // "jane.doe" gives "JD", while a blank name gives no parts and "?".
        val parts = name.trim().split(Regex("[\\s._-]+")).filter { it.isNotEmpty() }
        return when {
            parts.size >= 2 ->
                ("${parts[0].first()}${parts[1].first()}").uppercase()
            // A single word gives its first two letters, so "admin" gives "AD".
            parts.size == 1 ->
                parts[0].take(2).uppercase()
            else -> "?"
        }
    }

    /** "admin" -> "Admin", the way the lists show it. */
    fun role(r: String): String =
        r.replaceFirstChar { it.uppercase() }

    /** "signed in on 3 devices", or null when nothing is known. */
    fun signedIn(n: Int?): String? =
        if (n == null) null else "signed in on " + plural(n, "device")
}
