/*
 * Opens a pseudo-terminal master, unlocks its slave and reads the slave's number with ioctl calls,
 * sets the window size, then starts the command through sh and setsid so the slave becomes its
 * stdin, stdout, stderr and controlling terminal. The started process's own pipes lead to
 * /dev/null or are discarded, so terminal output is read only from the master through input, and
 * keystrokes go in through write. The closed flag is shared by write, resize, available and close;
 * once it is set, write and resize do nothing and available reports zero. The master descriptor is
 * closed only by close, on a daemon thread after the child has been waited for.
 */
package org.zalvotix.admin.platform

import com.sun.jna.Memory
import com.sun.jna.NativeLong
import com.sun.jna.ptr.IntByReference
import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** A real PTY session: the child's stdio is its controlling terminal. */
internal class PtyProcess(
    argv: List<String>,
    env: Map<String, String>,
    cols: Int,
    rows: Int,
) {
  private val libc = Pty.libc
  // O_RDWR | O_NOCTTY
  private val master: Int = libc.open("/dev/ptmx", 258)

  private val closed = AtomicBoolean(false)

  val process: Process
  val input: InputStream
  init {
    // A negative descriptor means the master could not be opened, so no ioctl is tried on it.
    if (master < 0) throw IllegalStateException("no /dev/ptmx")
	    // Passing zero to TIOCSPTLCK clears the lock so the child's shell can open the slave path.
	    val unlock = IntByReference(0)
	    val num = IntByReference()
		// TIOCSPTLCK (unlock the slave), then TIOCGPTN (slave number)
		val ok = libc.ioctl(master, Pty.req(1074025521L), unlock) == 0 &&
		    libc.ioctl(master, Pty.req(2147767344L), num) == 0
    if (!ok) throw IllegalStateException("pty setup failed")
    // The size is set before the child starts, so its first query of the terminal already sees
    // cols and rows.
    resize(cols, rows)

    val slave = File("/dev/pts/${num.value}")
    // `sh` redirects the slave onto the child's stdin/stdout/stderr and
    // `setsid -w -c` starts the command in a new session with the slave as its
    // controlling terminal. The slave path is passed as `$0`, so it is never
    // interpolated into the script.
    val pb = ProcessBuilder(
      listOf("sh", "-c", "exec setsid -w -c \"\$@\" <\"\$0\" >\"\$0\" 2>&1", slave.path) + argv,
    )
    pb.environment()["TERM"] = "xterm-256color"
    pb.environment()["COLORTERM"] = "truecolor"
    // Caller entries go in last, so env can override TERM and COLORTERM.
    pb.environment().putAll(env)
    pb.redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
    pb.redirectOutput(ProcessBuilder.Redirect.DISCARD)
    pb.redirectError(ProcessBuilder.Redirect.DISCARD)
    process = try {
      pb.start()
    } catch (e: Exception) {
      // The constructor fails, so no object exists whose close() could release the master.
      libc.close(master)
      throw e
    }

    input = object : InputStream() {
      override fun read(): Int {
        val b = ByteArray(1)
        // End of stream or a failed read maps to -1; a byte read is masked to 0..255.
        return if (read(b, 0, 1) <= 0) -1 else b[0].toInt() and 0xFF
      }

      override fun read(b: ByteArray, off: Int, len: Int): Int {
        // For a nonzero offset, bytes are read into a temporary array and then copied into b at
        // off.
        val buf = if (off == 0) b else ByteArray(len)
        val n = libc.read(master, buf, if (off == 0) len else len)
        // A zero or failing read on the master ends the stream.
        if (n <= 0) return -1
        if (buf !== b) System.arraycopy(buf, 0, b, off, n)
        return n
      }

      override fun available(): Int {
        if (closed.get()) return 0
        val n = IntByReference()
		// FIONREAD
		return if (libc.ioctl(master, Pty.req(21531L), n) == 0) n.value else 0
      }
    }
  }

  fun write(bytes: ByteArray) {
    var off = 0
    while (off < bytes.size && !closed.get()) {
      // After a partial write the rest is copied and written again; 10 bytes with 4 accepted
      // leaves a 6-byte chunk.
      val chunk = if (off == 0) bytes else bytes.copyOfRange(off, bytes.size)
      val n = libc.write(master, chunk, chunk.size)
      if (n <= 0) return
      off += n
    }
  }

  fun resize(cols: Int, rows: Int) {
    if (closed.get()) return
    // The eight bytes hold four 16-bit fields: rows, then cols, then two pixel sizes left at zero.
    val m = Memory(8)
    m.setShort(0, rows.toShort())
    m.setShort(2, cols.toShort())
    m.setShort(4, 0)
    m.setShort(6, 0)
	    // TIOCSWINSZ
	    libc.ioctl(master, Pty.req(21524L), m)
  }

  /** Best-effort liveness. */
  fun alive(): Boolean = process.isAlive

  fun close() {
    // Descendants are signalled before the direct child, so processes in its session are asked to
    // end too.
    process.descendants().forEach { it.destroy() }
    process.destroy()
    // Only the first close starts the cleanup thread, so the master is closed once.
    if (closed.compareAndSet(false, true)) {
      Thread {
        runCatching {
          process.waitFor(3, TimeUnit.SECONDS)
          if (process.isAlive) process.destroyForcibly()
        }
        Thread.sleep(200)
        libc.close(master)
      }.apply { isDaemon = true }.start()
    }
  }

}
