package org.zalvotix.admin.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Server

// Каждый опрос — параллельная корутина со своей изоляцией: сбой одного не мешает остальным.
// Второй аргумент poll — true, если режим не тихий и документа по серверу ещё нет.
internal fun CoroutineScope.lookAtScope(controller: Controller, server: Server, quiet: Boolean): Job {
    launch { runCatching { controller.health.poll(server, !quiet && controller.health.docs[server.id] == null) } }
    launch { runCatching { controller.security.poll(server, !quiet && controller.security.docs[server.id] == null) } }
    launch { runCatching { controller.backupServers.poll(server, !quiet && controller.backupServers.docs[server.id] == null) } }
    // These polls take no first-document flag.
    launch { runCatching { controller.backupKeys.poll(server) } }
    launch { runCatching { controller.ext.poll(server) } }
    // Only this job is returned, so joining it waits for the two unlock steps but not for the five
    // polls above.
    return launch {
        runCatching { controller.diskUnlock.learnUnlockTarget(server)?.let { controller.p.log("check ${server.name} $it") } }
        // This has its own runCatching, so it still runs after learning the target fails.
        runCatching { if (controller.diskUnlock.pinUnlockFromServer(server)) controller.p.log("check ${server.name} unlock identity saved") }
    }
}
