package org.zalvotix.admin.app

/**
 * Brackets a UI-state write made from a background coroutine.
 */
internal suspend fun <T> PairHub.onUi(f: suspend () -> T): T = f()
