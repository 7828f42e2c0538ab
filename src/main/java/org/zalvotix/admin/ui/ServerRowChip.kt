package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

/**
 * What the SERVER SCREEN says about its own state, as ONE chip in the summary
 * row.
 */
class ServerRowChip(
  val text: String,
  val tint: Color,
  /** Where a tap leads — a dead end has none. */
  val go: (() -> Unit)? = null
)
