package org.zalvotix.admin.app

import org.zalvotix.admin.server.Encrypt

/** What the encrypt script's terminal is waiting for, if anything. */
enum class Prompt { PASSWORD }

/**
 * The prompt this terminal text ends on: [Prompt.PASSWORD] when it waits for the disk
 * passphrase or a password, else null.
 */
fun Encrypt.promptFor(text: String): Prompt? =
    if (asksPassphrase(text) || asksPassword(text)) Prompt.PASSWORD else null
