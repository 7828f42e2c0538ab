package org.zalvotix.admin.ui

/**
 * One server circle's current meaning.
 */
class ServerCircle(
  val state: CircleState,
  val count: Int = 0
)
