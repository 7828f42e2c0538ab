package org.zalvotix.admin.app

import org.zalvotix.admin.bank.PubKey

/** A key found on the PC at [path], with its private text when it was read. */
class PcKey(val path: String, val pub: PubKey, val passphrase: Boolean?, val privateText: String?)
