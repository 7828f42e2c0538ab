package org.zalvotix.admin.app

/** The visible state of a repair. */
class RepairView(
  val phase:     RepairPhase,
  val addresses: List<String> = emptyList(),
  val message:   String = "",
)
