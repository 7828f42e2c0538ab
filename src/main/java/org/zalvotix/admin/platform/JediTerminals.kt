/*
 * Starts interactive jediterm terminals on a PTY. open and openDriven both call start and differ
 * only in whether output is passed to a callback. start builds the widget on the EDT, then watches
 * the child's exit on a daemon thread, and returns a JediSession, or null if any step throws.
 */
package org.zalvotix.admin.platform

import java.awt.Color
import java.awt.GraphicsEnvironment

import javax.swing.SwingUtilities

import kotlin.concurrent.thread

/** Full, interactive terminal via jediterm (LpTerm). */
class JediTerminals : Terminals {
  /**
   * Computed once, on first read: it needs a display, setsid on the path, a Linux os.name, and
   * access to Pty.libc that does not throw.
   */
  override val available: Boolean by lazy {
    !GraphicsEnvironment.isHeadless() &&
      onPath("setsid") != null &&
      "linux" in System.getProperty("os.name").lowercase() &&
      runCatching { Pty.libc; true }.getOrDefault(false)
  }

  override fun open(
    title: String,
    argv: List<String>,
    env: Map<String, String>,
    onExit: (Int) -> Unit,
  ): TerminalSession? = start(title, argv, env, tap = null, onExit)

  override fun openDriven(
    title: String,
    argv: List<String>,
    env: Map<String, String>,
    onOutput: (String) -> Unit,
    onExit: (Int) -> Unit,
  ): TerminalSession? = start(title, argv, env, tap = onOutput, onExit)

  private fun start(
    title: String,
    argv: List<String>,
    env: Map<String, String>,
    tap: ((String) -> Unit)?,
    onExit: (Int) -> Unit,
  ): TerminalSession? = runCatching {
    val settings = LpTermSettings()
    val pty = PtyProcess(argv, env, 80, 24)
    var widget: LpWidget? = null
    val make = Runnable {
      widget = LpWidget(settings).apply {
        background = Color(0x0A0F24)   // quiet pre-connect fill
        setTtyConnector(PtyConnector(pty, title, tap))
        start()
      }
    }
    // Build the widget on the EDT.
    if (SwingUtilities.isEventDispatchThread()) make.run() else SwingUtilities.invokeAndWait(make)
    // invokeAndWait blocks until make has run, so widget is set here; if construction threw,
    // runCatching turns start's result into null.
    val terminalWidget = widget!!
    // Report the child's exit code once it dies; -1 if waiting fails.
    thread(isDaemon = true) {
      val code = runCatching { pty.process.waitFor() }.getOrDefault(-1)
      onExit(code)
    }
    JediSession(terminalWidget, settings, pty)
  }.getOrNull()
}
