package org.zalvotix.admin.app

import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.bank.PubKey

/** A key this computer holds: its path, public key and optional record. */
class ComputerKey(val path: String, val pub: PubKey, val record: KeyRecord?)
