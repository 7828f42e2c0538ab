package org.zalvotix.admin.app

/** A failed move, carrying the [text] to report. */
class MoveFailure(val text: String) : Exception(text)
