package org.zalvotix.admin.app

/** One line in the list of ways in. */
class WayLine(
  val id: String,
  val icon: String,
  val title: String,
  /** Text shown with the title. */
  val sub: String,
  /** The action's label. Null when the line has no action. */
  val label: String?,
  val run: () -> Unit,
)
