package org.zalvotix.admin.health

/** One server's slice of the week, ready for [Weekly.compose]. */
class WeekRow(val name: String,
  val uptimePct: Double?,
  //  null when nothing was ever measured
  val updates: Int,
  val backupLate: Boolean,
  val downNow: Int)
