package org.zalvotix.admin.app

import kotlinx.coroutines.Deferred
import org.zalvotix.admin.platform.RunResult

/** Waits for an in-flight server read and returns its result. */
suspend fun Deferred<RunResult>.readServerResult(): RunResult = await()
