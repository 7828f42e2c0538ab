package org.zalvotix.admin.demo

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Runs coroutines in place on the calling thread while [inPlace] is set; once it is
 * cleared, dispatches them to [Dispatchers.Default].
 */
internal class InPlace : CoroutineDispatcher() {
    /**
     * Volatile so threads resuming later see the flag cleared on the seeding thread.
     */
    @Volatile var inPlace = true
    /**
     * While inPlace is set this returns false, so dispatch below is never reached and the block
     * runs on the resuming thread.
     */
    override fun isDispatchNeeded(context: CoroutineContext) = !inPlace
    override fun dispatch(context: CoroutineContext, block: Runnable) =
        Dispatchers.Default.dispatch(context, block)
}
