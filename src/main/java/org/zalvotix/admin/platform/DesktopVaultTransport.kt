package org.zalvotix.admin.platform

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.PosixFilePermission
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.serialization.Serializable

import org.zalvotix.admin.vpn.EngineWire
import org.zalvotix.admin.vpn.VaultControl
import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultRequest
import org.zalvotix.admin.vpn.VaultWire

/**
 * The desktop vault leg: the Librevault daemon's control socket, spoken to directly.
 *
 * The daemon serves a line-JSON socket at $XDG_RUNTIME_DIR/librevault/control.sock.
 *
 *  - present(): a vault certificate is configured, the socket is no symlink, its owner is the
 *    current user and no group/other permission bit is set.
 *  - ask(): one request line out, one reply line back. The blocking socket work runs on the
 *    pool and the caller only waits out the method's budget; on timeout the channel is closed
 *    to free the blocked read.
 */
class DesktopVaultTransport(
  private val socket: File? = defaultSocket(),
) : VaultTransport {

  override fun present(): Boolean {
    if (VaultControl.VAULT_CERT.isBlank()) return false
    val file = socket ?: return false
    return try {
      val path = file.toPath()
      // A symlink at the path is refused rather than followed.
      if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS) ||
        Files.isSymbolicLink(path)
      ) return false
      val me = myUid
      val owner = Files.getAttribute(path, "unix:uid", LinkOption.NOFOLLOW_LINKS)
      val perms = Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS)
      // The uid values are compared as objects, so the match is by equals, not identity.
      owner == me && perms.none { it in OTHERS }
    } catch (e: Exception) {
      false
    }
  }

  override fun ask(method: String, request: VaultRequest): VaultReply? {
    if (!present()) return null
    // The channel is shared so the timed-out caller can close it; it stays null if the budget runs
    // out before the open.
    val channel = AtomicReference<SocketChannel?>()
    val job = pool.submit(Callable {
      try {
        SocketChannel.open(StandardProtocolFamily.UNIX).use { ch ->
          channel.set(ch)
          // The `!!` holds because present() just returned true, which needs a non-null socket.
          ch.connect(UnixDomainSocketAddress.of(socket!!.toPath()))
          val line = EngineWire.json.encodeToString(
            serializer = CallLine.serializer(), value = CallLine(method, VaultWire.request(request)),
          ) + "\n"
          ch.write(ByteBuffer.wrap(line.toByteArray(Charsets.UTF_8)))
          // readLine gives null if the daemon closes before sending anything, and that null goes
          // on to parseReply.
          val reply = BufferedReader(InputStreamReader(Channels.newInputStream(ch), Charsets.UTF_8)).readLine()
          // The reply line is cut at 1 MiB before it is parsed.
          VaultWire.parseReply(reply?.take(1_048_576))
        }
      } catch (e: Exception) {
        // A refused connect, write error or bad reply all become a null reply, never an exception
        // to the caller.
        null
      }
    })
    return try {
      // The budget is 30 000 ms for "save", 2 500 ms for "hello" and 10 000 ms for anything else.
      // Timeout, interruption and a failed job all end in null.
      job.get(waitFor(method), TimeUnit.MILLISECONDS)
    } catch (e: Exception) {
      // The budget is spent — free the thread by closing the channel out from under the
      // blocked read.
      job.cancel(true)
      runCatching { channel.get()?.close() }
      null
    }
  }

  override fun background(block: () -> Unit) {
    pool.execute { runCatching(block) } // runs off the caller's thread; failures are swallowed
  }

  // The packaged launcher, if it exists and can run.
  private fun program(): String? {
    val f = File(PROGRAM)
    // canExecute is false for a missing file, so this also covers existence.
    return f.takeIf { it.canExecute() }?.path
  }

  override fun installed(): Boolean = present() || (VaultControl.VAULT_CERT.isNotBlank() && program() != null)

  // Starts the daemon with `--tray`.
  override fun startQuietly(): Boolean {
    val p = program() ?: return false
    // True means the launch started, not that the daemon is up; its output is never read.
    return runCatching { ProcessBuilder(p, "--tray").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start(); true }.getOrDefault(false)
  }

  // Launches the daemon with `--unlock`; `why` is not passed on.
  override fun openUnlock(why: String): Boolean {
    val p = program() ?: return false
    return runCatching { ProcessBuilder(p, "--unlock").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start(); true }.getOrDefault(false)
  }

  /** One request line on the control socket. */
  @Serializable
  private class CallLine(val method: String, val json: String)

  private companion object {
    /** Where the daemon's control socket lives — only when $XDG_RUNTIME_DIR is set and not blank. */
    fun defaultSocket(): File? =
      System.getenv("XDG_RUNTIME_DIR")?.takeIf(String::isNotBlank)
        ?.let { File(it, "librevault/control.sock") }

    /** The uid of this process, read from a temporary file it creates. */
    val myUid: Any? by lazy {
      // Lazy caches the uid once; if the probe throws, each access throws again and present()
      // turns that into false.
      val probe = Files.createTempFile("lpv", null)
      try { Files.getAttribute(probe, "unix:uid") } finally { runCatching { Files.delete(probe) } }
    }

    /** Every permission beyond the owner's. */
    val OTHERS = java.nio.file.attribute.PosixFilePermission.entries.filter {
      "GROUP" in it.name || "OTHERS" in it.name
    }.toSet()

    const val SAVE_MS = 30_000L
    const val READ_MS = 10_000L
    const val ASK_MS = 2_500L

    const val PROGRAM: String = "/opt/librevault/bin/librevault"

    /**
     * Daemon threads keep pending calls from holding the JVM open at exit.
     */
    val pool: ExecutorService = Executors.newCachedThreadPool { r ->
      Thread(r, "vault-link").apply { isDaemon = true }
    }

    /** Time budget for a call: `save` gets the longest, `hello` the shortest. */
    fun waitFor(method: String): Long = when (method) {
      "save" -> SAVE_MS
      "hello" -> ASK_MS
      else -> READ_MS
    }
  }
}
