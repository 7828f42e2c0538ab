package org.zalvotix.admin.app

/** One line on the page as the fix runs. */
class FixStep(val title: String, val state: LineState)
