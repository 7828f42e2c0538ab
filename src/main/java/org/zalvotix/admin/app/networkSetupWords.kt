package org.zalvotix.admin.app

/** Returns the setup words from the networks hub. */
suspend fun networkSetupWords(n: NetworksHub): String? = n.setupWords()
