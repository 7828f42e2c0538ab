package org.zalvotix.admin.platform

/** What the device the app runs on can do. */
class Device(
  val kind: String = "linux",
  val canRunSsh: Boolean = true,
  val hasSshConfig: Boolean = true,
  val canTerminal: Boolean = true,
  val perServerKeys: Boolean = true,
  /** The device's model name; empty by default. */
  val model: String = "",
)
