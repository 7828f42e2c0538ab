package org.zalvotix.admin.app

import kotlinx.coroutines.withContext

// encrypt_server.sh + .minisig; null = the fetch failed.
internal suspend fun Wizard.fetchScriptFilesOnIo(): Pair<String, String>? =
    withContext(p.io) {
        // fetchScriptFiles does not suspend, so its downloads run on the io context.
        fetchScriptFiles(this@fetchScriptFilesOnIo)
    }
