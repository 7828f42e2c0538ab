package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.app.FoundServer
import org.zalvotix.admin.brand.Brand

/** The words for the import card, chosen once. */
internal object ImportWords {
    /** How many servers were found. */
    fun found(n: Int) = if (n == 1) "1 server found" else "$n servers found"

    /** The import button's label for [n] servers. */
    fun button(n: Int) = when (n) {
        // Zero still gets a plain label rather than "Import 0 servers".
        0 -> "Import"
        1 -> "Import 1 server"
        else -> "Import $n servers"
    }

    /** What a found server means to the person, in words rather than whatever is stored behind them. */
    fun line(f: FoundServer): String = when {
        // Checked first, so an already-added server never reads as key found.
        f.addedAs != null -> "Already in ${Brand.name}"
        f.key != null || f.check?.keyWorks == true -> "${f.host.address} · key found"
        else -> "No key · will ask for a password"
    }

    /** A short tag and its colour for a found server, or null when there is nothing to flag. */
    fun tag(f: FoundServer): Pair<String, Color>? = when {
        f.addedAs != null     -> "Added" to Lp.muted
        // Checked before reachability, so a server with no key and no answer is tagged Password.
        f.key == null && f.check?.keyWorks != true -> "Password" to Lp.amber
        f.check?.reachable == false -> "No answer" to Lp.amber
        else -> null
    }
}
