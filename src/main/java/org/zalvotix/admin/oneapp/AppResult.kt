package org.zalvotix.admin.oneapp

/**
 * The outcome of a call this client makes: either a value or an error carrying the server's
 * stable error [Err.code]. [Err.offline] marks the failure where the device has no network.
 */
sealed class AppResult<out T> {
    class Ok<T>(val value: T) : AppResult<T>()
    /**
     * @param code stable machine-readable error code.
     */
    class Err(
        val code: String,
        val message: String,
        /** HTTP status when the server answered; 0 otherwise. */
        val status: Int = 0,
        val offline: Boolean = false,
    ) : AppResult<Nothing>()

    /**
     * Null for every Err, and also for an Ok holding null, so it cannot tell the two apart.
     */
    val okOrNull: T? get() = (this as? Ok)?.value
}
