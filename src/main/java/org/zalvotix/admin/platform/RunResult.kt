/*
 * Holds a command's exit code, output and error text, and a timeout flag.
 */
package org.zalvotix.admin.platform

class RunResult(
  val exit: Int,
  val out: String,
  val err: String,
  val timedOut: Boolean = false,
)
