package org.zalvotix.admin.ui

/**
 * Plain words for where a person's LibreVault stands.
 */
object MemberVaultWords {

    /** The card's title, plain words, no em dash. */
    fun title(state: String): String = when (state) {
        "ready" -> "Ready"
        "pending" -> "Being made"
        "failed" -> "It couldn't be made"
        else -> "Waiting for LibreVault"
    }

    /** Whose job it is now, said without the word operator. */
    fun line(state: String, server: String, installed: Boolean): String = when (state) {
        "ready" -> "Your own vault on $server is ready in LibreVault."
        "pending" -> "$server is making your vault. This takes a moment."
        "failed" -> "$server couldn't make your vault."
        else ->
            if (installed) "LibreVault makes your own vault on $server by itself when it is open."
            else "Install LibreVault and it makes your own vault on $server by itself."
    }

    /** Shown when this phone has never been told where the vault is. */
    fun noAddress(server: String): String =
        "$server hasn't told this phone where its vault is yet. " +
        "Its owner can update ZalvoTix on it."
}
