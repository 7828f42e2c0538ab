package org.zalvotix.admin.app

/** One line in a stage card's checklist. */
class MoveRow(val item: String, val title: String, val detail: String, val tone: MoveTone, val skipped: Boolean = false)
