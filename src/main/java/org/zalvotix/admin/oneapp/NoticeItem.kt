package org.zalvotix.admin.oneapp

/**
 * One notice; [read] tells whether it has already been read.
 */
class NoticeItem(
  val id: String,
  val atIso: String,
  val event: String,
  val appName: String,
  val high: Boolean,
  val title: String,
  val body: String,
  /** The path to open. null = nothing to open. */
  val path: String?,
  val read: Boolean,
  /** Details of the event as label/value pairs. Empty by default. */
  val details: List<Pair<String, String>> = emptyList(),
)
