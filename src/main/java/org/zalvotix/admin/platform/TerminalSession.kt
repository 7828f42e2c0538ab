package org.zalvotix.admin.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** One running interactive program shown inside the app. */
interface TerminalSession {
  /** Draw the terminal screen. Call inside the layout that gives it its size. */
  @Composable fun Content(modifier: Modifier, fontSizeSp: Float)

  /** Stop the session. */
  fun close()

  // Optional page controls. The defaults report that this platform has none.
  val address: String? get() = null
  /**
   * With both defaults false, a caller never shows a spinner or an error for this session.
   */
  val loading: Boolean get() = false
  val failed: Boolean get() = false
  /**
   * Does nothing by default.
   */
  fun reload() {}
  /**
   * `false` means no step back was taken.
   */
  fun back(): Boolean = false

  /** Navigate this page to [path]. `false` when this platform cannot. */
  fun go(path: String): Boolean = false

  /** Run a line of JavaScript in the page and ignore the answer. `false` when this platform
   *  cannot drive a page. */
  fun run(js: String): Boolean = false

  /** Run a line of JavaScript and hand the page's answer to [then] as one string.
   *  `false` when this platform cannot do this. */
  fun runForResult(js: String, then: (String?) -> Unit): Boolean = false

  // Input to the running program. By default it is dropped, and raw bytes are wiped.
  fun typeRaw(bytes: ByteArray) { bytes.fill(0) }
  /**
   * By default the line is dropped.
   */
  fun typeLine(text: CharArray) {}
}
