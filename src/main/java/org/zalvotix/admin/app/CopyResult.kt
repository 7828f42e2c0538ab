/*
 * Holds whether a copy run succeeded, plus a message, address, port and certificate hash.
 */
package org.zalvotix.admin.app

/**
 * Every field except ok defaults to empty text or zero.
 */
class CopyResult(val ok: Boolean, val message: String = "",
                 val address: String = "", val port: Int = 0,
                 val certSha256: String = "")
