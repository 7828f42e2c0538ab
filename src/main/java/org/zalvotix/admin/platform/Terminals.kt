package org.zalvotix.admin.platform

/** Opens a console for a local program and shows it in the window. */
interface Terminals {
  /** Whether an embedded terminal works on this machine. */
  val available: Boolean

  /** Start [argv] and hand back its screen, or `null` if it can't be started. [onExit] receives
   *  the process's exit code. */
  fun open(title: String, argv: List<String>, env: Map<String, String>, onExit: (Int) -> Unit): TerminalSession?

  /** A console whose output is also passed to [onOutput].
   *
   *  `null` when this platform cannot drive a console. */
  fun openDriven(
    title: String,
    argv: List<String>,
    env: Map<String, String>,
    onOutput: (String) -> Unit,
    onExit: (Int) -> Unit,
  ): TerminalSession? = null
}
