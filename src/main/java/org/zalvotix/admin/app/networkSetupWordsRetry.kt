package org.zalvotix.admin.app

/** Returns the setup words from the networks hub again. */
suspend fun networkSetupWordsRetry(n: NetworksHub): String? = n.setupWords()
