package org.zalvotix.admin.app

import kotlinx.coroutines.Deferred
import org.zalvotix.admin.model.Reach

/** Waits for the in-flight [look] and returns its result. */
suspend fun awaitLook(look: Deferred<Reach>): Reach = look.await()
