package org.zalvotix.admin.app

/** One check, explained and fixable. [id] is the check's name; [sub] is its cause or detail;
 *  [title] is the headline shown for the row; [fix] is what fixes it, if anything. */
class CheckLine(
    val id: String,
    val state: LineState,
    val title: String,
    val sub: String,
    val fix: FixKind? = null,
)
