package org.zalvotix.admin.app

/** A line of feedback; [error] marks it as a failure. */
class Notice(val text: String, val error: Boolean = false)
