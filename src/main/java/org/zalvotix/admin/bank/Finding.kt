package org.zalvotix.admin.bank

/**
 * One result of the bank review - either a problem ([bad]) or an
 * informational note.
 */
data class Finding(
    val id: String,
    val bad: Boolean,
    val text: String,
    val fp: String? = null
)
