package org.zalvotix.admin.platform

import com.jediterm.core.util.TermSize
import com.jediterm.terminal.TtyConnector
import java.io.InputStreamReader
import kotlin.text.Charsets

internal class PtyConnector(
    private val pty: PtyProcess,
    private val label: String,
    private val tap: ((String) -> Unit)? = null,
) : TtyConnector {

    /**
     * One reader for the connector's whole life, because it buffers bytes; a new reader per call
     * could lose buffered input or split multi-byte characters.
     */
    private val reader = InputStreamReader(pty.input, Charsets.UTF_8)

    override fun close() {
        pty.close()
    }

    override fun read(buf: CharArray, offset: Int, length: Int): Int {
        // Blocks until at least one char is available (or stream ends, -1).
        val n = reader.read(buf, offset, length)
        // Hand a copy of the chars read to the tap, then return the result unchanged.
        // A failing tap must never disturb the terminal.
        if (n > 0) tap?.let { t -> runCatching { t(String(buf, offset, n)) } }
        return n
    }

    override fun write(bytes: ByteArray) = pty.write(bytes)

    override fun write(string: String) = pty.write(string.toByteArray(Charsets.UTF_8))

    override fun isConnected(): Boolean = pty.alive()

    override fun resize(termSize: TermSize) = pty.resize(termSize.columns, termSize.rows)

    override fun waitFor(): Int = pty.process.waitFor()

    override fun getName(): String = label

    /**
     * Asks the same reader that read uses, so chars it has already buffered count as ready.
     */
    override fun ready(): Boolean = reader.ready()
}
