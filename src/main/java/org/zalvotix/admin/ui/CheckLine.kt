package org.zalvotix.admin.ui

import org.zalvotix.admin.app.MoveTone

/** One self-check row. */
internal class CheckLine(
    val tone: MoveTone,
    val title: String,
    val line: String,
    val n: Int,
    val working: Boolean = false,
)
