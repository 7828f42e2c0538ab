package org.zalvotix.admin.app

import org.zalvotix.admin.bank.PubKey

/** A key found on disk, with its public part. */
class FoundKey(
    val path: String,
    val pub: PubKey,
    val privatePath: String?,
    /** Whether the key is passphrase-protected; `null` if unknown. */
    val passphrase: Boolean?,
) {
    /** The file name of [path]. */
    val file: String get() = path.substringAfterLast('/')

    /** File name of the private key (or of [path]) with `.pub` dropped. */
    val name: String
        get() = (privatePath ?: path).substringAfterLast('/').removeSuffix(".pub")
}
