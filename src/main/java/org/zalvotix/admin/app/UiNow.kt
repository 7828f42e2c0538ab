package org.zalvotix.admin.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [f] in a coroutine on the UI context and returns its result, so that lists are read
 *  at the moment of use rather than taken from a captured value. */
internal suspend fun <T> uiNow(f: () -> T): T = withContext(Dispatchers.Main) { f() }
