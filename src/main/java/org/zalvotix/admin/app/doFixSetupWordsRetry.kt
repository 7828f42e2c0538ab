package org.zalvotix.admin.app

/** Returns the setup words from the networks hub again. */
suspend fun doFixSetupWordsRetry(n: NetworksHub): String? = n.setupWords()
