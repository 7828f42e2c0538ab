package org.zalvotix.admin.oneapp

/** One setup checklist item. */
class SetupItem(
    val id: String,
    val title: String,
    val state: String,
    val why: String,
    val howKind: String?,
    val howPath: String?,
)
