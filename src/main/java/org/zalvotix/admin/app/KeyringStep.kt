package org.zalvotix.admin.app

/** How far the keyring step has come. */
enum class KeyringStep { NONE, MAKING, MADE, INSTALL, LATER }
