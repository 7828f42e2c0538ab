package org.zalvotix.admin.ui

/** One found option row; [byHand] marks a row entered by hand. */
class FoundRow(
    val id: String?,
    val name: String,
    val line: String,
    val byHand: Boolean,
)
