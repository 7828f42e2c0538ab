package org.zalvotix.admin.oneapp

/**
 * Every field defaults, so an empty answer means nothing kept and no conflict.
 */
class KeyringAnswer(
    val kept: Boolean = false,   // the op stored the keyring
    val text: String? = null,    // the keyring text, if any
    val hash: String? = null,    // the keyring hash
    val at: String? = null,      // when it was kept
    val conflict: Boolean = false, // a keyring was already set
)
