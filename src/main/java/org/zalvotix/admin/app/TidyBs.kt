/*
 * Immutable result holding a pass flag, an optional reason, a copy count and a byte total.
 */
package org.zalvotix.admin.app

class TidyBs(val pass: Boolean, val why: String?, val newestTime: Long?, val newestRead: Boolean,
    val copies: Int, val bytes: Long, val keep: String, val matched: Boolean)
