package org.zalvotix.admin.platform

/** One row of [WebMenu]; a null entry in the menu's list stands for a separator. */
class WebMenuEntry(
    val label: String,
    val hint: String = "",
    val enabled: Boolean = true,
    val run: () -> Unit = {},
)
