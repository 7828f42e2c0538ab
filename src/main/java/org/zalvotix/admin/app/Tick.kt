package org.zalvotix.admin.app

/** A line of text with a numeric state marker. */
class Tick(val text: String, val state: Int)
