package org.zalvotix.admin.platform

import java.io.Closeable
import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

import org.zalvotix.admin.app.AppLoginDoor
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand

/**
 * Serves the [AppLoginDoor] over a Unix domain socket kept in a private
 * directory (directory mode 0700, socket mode 0600). Each client's peer is
 * checked with [peerOk]; an accepted client sends one request line and gets
 * the door's reply line back on the same socket.
 */
class DesktopAppLoginDoor(
    private val c: Controller,
    private val socket: File,
    private val door: AppLoginDoor = c.appLoginDoor,
    private val peerOk: (SocketChannel) -> Boolean = DesktopVaultLink.Companion::sameUser,
) : Closeable {

    @Volatile
    private var server: ServerSocketChannel? = null
    private val readers = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true; name = "lp-applogin-read" } }
    /** Caps the number of clients served at once. */
    private val room = java.util.concurrent.Semaphore(MAX_CLIENTS)

    fun start(): Boolean {
        // A second start on a running door returns false.
        if (server != null) return false
        if ((System.getProperty("os.name") ?: "").lowercase().contains("windows")) return false
        return try {
            val dir = socket.parentFile ?: return false
            Files.createDirectories(dir.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
            // createDirectories applies the mode only to a directory it creates, so an existing
            // directory is narrowed to 0700 here too.
            Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------"))
            val path = socket.toPath()
            // A symbolic link at the socket path makes start fail rather than being removed.
            if (Files.isSymbolicLink(path)) return false
            // A leftover socket file at this path would make bind fail.
            Files.deleteIfExists(path)
            val ch = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
            ch.bind(UnixDomainSocketAddress.of(path))
            // The socket file takes its mode from the umask at bind, so it is narrowed to 0600
            // before the accept loop starts.
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"))
            server = ch
            Thread { accept(ch) }.apply { isDaemon = true; name = "lp-applogin" }.start()
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun accept(ch: ServerSocketChannel) {
        while (ch.isOpen) {
            val s = try { ch.accept() } catch (e: Exception) { return }
            // Past MAX_CLIENTS, new clients are closed at once, not queued.
            if (!room.tryAcquire()) { runCatching { s.close() }; continue }
            // ONE client per thread: the accept loop NEVER waits on a client.
            Thread { try { serve(s) } finally { room.release() } }.apply {
                isDaemon = true
                name = "lp-applogin-client"
            }.start()
        }
    }

    private fun serve(s: SocketChannel) {
        s.use {
            try {
                val ok = peerOk(s)
                val reply = if (!ok) {
                    AppLoginDoor.error("refused")
                } else {
                    // A client that never sends a newline is cut off after 5 seconds; the timeout
                    // falls to the catch below and the socket closes with no reply.
                    val line = readers.submit(Callable { readLine(s) }).get(5, TimeUnit.SECONDS)
                    if (line == null) AppLoginDoor.error("refused") else door.handle(line)
                }
                s.write(ByteBuffer.wrap((reply + "\n").toByteArray()))
                if (!ok) {
                    s.shutdownOutput()
                    // Drain what a refused peer still sends, bounded in bytes and time.
                    readers.submit(Runnable {
                        val b = ByteBuffer.allocate(4096); var n = 0
                        while (n < MAX_LINE) { val k = s.read(b.clear()); if (k > 0) n += k; if (k < 0) break }
                    }).get(2, TimeUnit.SECONDS)
                }
            } catch (_: Exception) {
            }
        }
    }

    override fun close() {
        runCatching { server?.close() }
        server = null
        runCatching { Files.deleteIfExists(socket.toPath()) }
        readers.shutdownNow()
    }

    companion object {
        private const val MAX_LINE = 64 * 1024
        private const val MAX_CLIENTS = 8

        fun defaultSocket(): File? {
            // Null when XDG_RUNTIME_DIR is unset or blank.
            val xdg = System.getenv("XDG_RUNTIME_DIR")?.takeIf { it.isNotBlank() } ?: return null
            return File(xdg, "${Brand.id}/applogin.sock")
        }

        private fun readLine(s: SocketChannel): String? {
            val ins = java.io.BufferedInputStream(Channels.newInputStream(s))
            val buf = java.io.ByteArrayOutputStream()
            // A line over 64 KiB returns null, as does a bare newline; EOF returns whatever was
            // read, even an empty string.
            while (buf.size() <= MAX_LINE) {
                val b = ins.read()
                if (b < 0) return buf.toString(Charsets.UTF_8)
                if (b == 0x0A) return if (buf.size() == 0) null else buf.toString(Charsets.UTF_8)
                buf.write(b)
            }
            return null
        }

        /** Sends ONE line to the door at [socket] and returns its reply line,
         *  capped at 1 MiB, or null on failure. A WATCHDOG closes the channel
         *  after [waitMs] so a door that accepts and then STALLS cannot block
         *  the caller. */
        fun call(socket: File, line: String, waitMs: Int = 10_000): String? = try {
            SocketChannel.open(StandardProtocolFamily.UNIX).use { ch ->
                ch.connect(UnixDomainSocketAddress.of(socket.toPath()))
                ch.write(ByteBuffer.wrap((line + "\n").toByteArray()))
                val wd = java.util.Timer(true)
                // The watchdog starts after the write, so it bounds only the wait for the reply.
                wd.schedule(object : java.util.TimerTask() { override fun run() { runCatching { ch.close() } } }, waitMs.toLong())
                try {
                    // At most 1 shl 20 = 1,048,576 characters are kept, but readLine still reads
                    // the whole line first.
                    Channels.newInputStream(ch).bufferedReader().readLine()?.take(1 shl 20)
                } finally { wd.cancel() }
            }
        } catch (e: Exception) {
            null
        }
    }
}
