package org.zalvotix.admin.app

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.zalvotix.admin.platform.Platform

/**
 * Logs a background job's failure (exception class and up to 160 characters of its message)
 * instead of letting it escape.
 */
internal class ControllerExceptionHandler(private val platform: Platform)
    : CoroutineExceptionHandler,
        AbstractCoroutineContextElement(
            CoroutineExceptionHandler,
        ) {
    /**
     * Only the class name and trimmed message are logged, not the stack trace; a null message
     * appears as "null".
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        platform.log(
            "background job failed: ${exception.javaClass.simpleName}: " +
                "${exception.message?.take(160)}",
        )
    }
}
