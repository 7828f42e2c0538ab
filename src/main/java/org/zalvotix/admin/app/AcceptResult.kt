package org.zalvotix.admin.app

/**
 * The outcome of an accept: [ok], an error code and message, and the
 * install when there is one.
 */
class AcceptResult(
    val ok: Boolean,
    val errorCode: String?,
    val message: String,
    val install: AcceptInstall?,
)
