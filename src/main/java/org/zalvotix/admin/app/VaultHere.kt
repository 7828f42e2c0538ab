package org.zalvotix.admin.app

/** Where “Vaults here” stands. */
enum class VaultHere { NONE, ASKING, NOT_INSTALLED, NOT_SET_UP, LOCKED, OPEN }
