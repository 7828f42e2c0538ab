package org.zalvotix.admin.app

import kotlinx.coroutines.Deferred

/** Awaits the concurrently running work; a failure in it propagates. */
suspend fun awaitFixError(work: Deferred<String?>): String? = work.await()
