package org.zalvotix.admin.health

/** One fact about what the server did, in words a person can read. */
class RevokeLine(
  val icon: String,
  val text: String,
  /** Something went wrong or was refused, not just something went away. */
  val bad: Boolean = false,
)
