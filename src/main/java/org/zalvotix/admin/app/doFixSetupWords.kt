package org.zalvotix.admin.app

/** Returns the setup words from the networks hub. */
suspend fun doFixSetupWords(n: NetworksHub): String? = n.setupWords()
