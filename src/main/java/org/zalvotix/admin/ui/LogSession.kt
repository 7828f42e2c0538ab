/*
 * Collects streamed text chunks into a Compose-backed buffer and shows it as selectable monospace
 * text that scrolls to the bottom on each change. append cleans each chunk, converts line endings
 * to newlines and keeps only the newest 40,000 characters. Input and close requests from
 * TerminalSession go to replaceable callbacks, read at call time.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.platform.TerminalSession

/**
 * A plain string log, rendered as selectable monospace text.
 */
class LogSession : TerminalSession {
    /**
     * Held as Compose state so that Content recomposes, and its scroll effect restarts, whenever
     * append changes it.
     */
    private var text by mutableStateOf("")

    /** Whether the session has finished. Plain volatile state, not Compose state. */
    @Volatile
    var finished: Boolean = false

    // By default, typed input nobody consumes is wiped.
    var onType: (CharArray) -> Unit = { it.fill('\u0000') }
    /**
     * The default callback zeroes the caller's byte array in place.
     */
    var onRaw: (ByteArray) -> Unit = { it.fill(0) }
    var onClose: () -> Unit = {}

    private val escape = Regex("")

    /**
     * "\r\n" is replaced before a lone "\r", so a CRLF pair becomes one newline instead of two.
     */
    fun append(chunk: String) {
        val cleaned = chunk
            .replace(escape, "")
            .replace("\r\n", "\n")
            .replace("\r", "\n")
        // Only the tail is kept: with 39,990 characters stored and a 20-character chunk, the
        // oldest 10 are dropped.
        text = (text + cleaned).takeLast(40_000)
    }

    /** Everything rendered so far. */
    val output: String get() = text

    @Composable
    override fun Content(modifier: Modifier, scale: Float) {
        val scroll = rememberScrollState()
        // Keyed on text, so the effect restarts on each append and jumps to the current end.
        LaunchedEffect(text) { scroll.scrollTo(scroll.maxValue) }
        SelectionContainer {
            Text(
                text = text.ifEmpty { "Connecting…" },
                modifier = modifier
                    .fillMaxSize()
                    .background(Color(0xFF0B1020))
                    .verticalScroll(scroll)
                    .padding(12.dp),
                color = Color(0xFFD7DEEA),
                fontFamily = FontFamily.Monospace,
                fontSize = (12f * scale).sp,
                lineHeight = (16f * scale).sp,
            )
        }
    }

    override fun typeLine(text: CharArray) = onType(text)
    override fun typeRaw(bytes: ByteArray) = onRaw(bytes)
    override fun close() = onClose()
}
