package org.zalvotix.admin.platform

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.unit.dp

import java.nio.CharBuffer

import javax.swing.SwingUtilities

import kotlin.text.Charsets

/** One live terminal session: the PTY and its [LpWidget]. */
internal class JediSession(
  private val widget: LpWidget,
  private val settings: LpTermSettings,
  private val pty: PtyProcess,
) : TerminalSession {

  override fun typeLine(text: CharArray) {
    // Appending the newline creates a new array, so the caller's array is never modified; this
    // copy is wiped below.
    val chars = text + '\n'
    val buf = Charsets.UTF_8.encode(CharBuffer.wrap(chars))
    // Copies exactly the encoded length; the encoder's backing array can be larger than what it
    // holds.
    val bytes = ByteArray(buf.remaining()).also { buf.get(it) }
    // Wipe every intermediate copy of the typed text; only `bytes` survives until written.
    if (buf.hasArray()) buf.array().fill(0)
    chars.fill('\u0000')
    try {
      pty.write(bytes)
    } finally {
      bytes.fill(0)
    }
  }

  override fun typeRaw(bytes: ByteArray) {
    // Written as given, then wiped like typeLine's copy.
    try {
      pty.write(bytes)
    } finally {
      bytes.fill(0)
    }
  }

  override fun close() {
    // Tear the PTY down first, then drop the emulator.
    pty.close()
    // The widget is closed on the EDT, and a failure there is swallowed so it cannot escape the
    // Swing task.
    SwingUtilities.invokeLater { runCatching { widget.close() } }
  }

  /**
   * Keeps the same live widget attached across recompositions. When [scale] changes we adjust
   * the EXISTING peer's font — never re-key the AWT composable.
   */
  @Composable
  override fun Content(modifier: Modifier, scale: Float) {
    // The factory runs later, so it reads the latest scale through this state, not the value from
    // first composition.
    val s = rememberUpdatedState(scale)
    LaunchedEffect(scale) {
      // Skips the font rebuild when the settings already hold this scale.
      if (settings.scale != scale) {
        settings.scale = scale
        SwingUtilities.invokeLater { widget.applyFont() }
      }
    }
    SwingPanel(
      // Terminal theme background behind the Swing peer.
      background = TermTheme.background,
      factory = { widget.also { settings.scale = s.value } },
      modifier = modifier.fillMaxSize().padding(6.dp),
    )
    // Keyed on Unit, so focus is requested once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { SwingUtilities.invokeLater { widget.requestFocusInWindow() } }
  }
}
