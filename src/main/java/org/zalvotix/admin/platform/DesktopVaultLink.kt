package org.zalvotix.admin.platform

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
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
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import jdk.net.ExtendedSocketOptions
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.VaultLinkDoor
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.vpn.EngineWire
import org.zalvotix.admin.vpn.VaultControl
import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.admin.vpn.VaultLinkWire

/**
 * Serves vault-link calls over an owner-only UNIX domain socket. Each connection carries one
 * JSON request line and gets one reply line back, answered through
 * {@link VaultLinkDoor#answerAllowed}.
 */
class DesktopVaultLink(
    private val c: Controller,
    private val socket: File,
    /**
     * Decides whether the peer on "{@code ch}" may be answered; by default, whether it runs as
     * our own user.
     */
    private val peerOk: (SocketChannel) -> Boolean = Companion::sameUser,
) : Closeable {
    /**
     * The listening channel; closing it ends the accept loop.
     */
    @Volatile private var server: ServerSocketChannel? = null

    /**
     * Daemon pool that runs the bounded reads from peers, so they can be waited on with a timeout.
     */
    private val readers = Executors.newCachedThreadPool { r ->
        Thread(r).apply { isDaemon = true; name = "lp-vaultlink-read" }
    }

    /**
     * Publish the socket, owner-only, and start accepting. False when there is no vault
     * certificate, the link is already started, on Windows, or when the socket couldn't be set up.
     */
    fun start(): Boolean {
        if (VaultControl.VAULT_CERT.isBlank() || server != null) return false
        val os = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT)
        if (os.contains("windows")) return false
        return try {
            val dir = socket.parentFile
            if (dir == null) {
                false
            } else {
                // Make the socket's directory owner-only.
                Files.createDirectories(
                    dir.toPath(),
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")),
                )
                // The creation attribute applies only to a new directory; this also tightens one
                // that already exists.
                Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------"))
                // Never replace a symlink at the socket path.
                val p = socket.toPath()
                if (Files.isSymbolicLink(p)) {
                    false
                } else {
                    // Binding fails when the path already exists, so a leftover socket file is
                    // removed first.
                    Files.deleteIfExists(p)
                    val ch = ServerSocketChannel.open(StandardProtocolFamily.UNIX).apply {
                        bind(UnixDomainSocketAddress.of(p))
                    }
                    // Until this runs, the socket has the default mode, and the owner-only
                    // directory is what keeps others out.
                    Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rw-------"))
                    server = ch
                    Thread(null, { accept(ch) }, "lp-vaultlink")
                        .apply { isDaemon = true }
                        .start()
                    true
                }
            }
        } catch (_: Exception) {
            // The socket couldn't be set up, so it isn't served.
            false
        }
    }

    private fun accept(ch: ServerSocketChannel) {
        // Closing the channel makes accept() throw, which ends the loop.
        while (ch.isOpen) {
            val s = try {
                ch.accept()
            } catch (_: Exception) {
                return // closed
            }
            // Each caller is served on its own thread.
            Thread(null, { serve(s) }, "lp-vaultlink-client")
                .apply { isDaemon = true }
                .start()
        }
    }

    private fun serve(s: SocketChannel) = s.use {
        try {
            // The peer is judged before anything is read from it.
            val trusted = peerOk(s)
            // One bounded read up to the newline, waited on for at most 30 seconds. An untrusted
            // peer's line is not read and it gets a refusal instead.
            val line = if (!trusted) null else readers.submit(Callable { readLine(s) }).get(30, TimeUnit.SECONDS)
            val reply = if (!trusted) VaultLinkReply(false, "refused") else answer(line)
            s.write(ByteBuffer.wrap((VaultLinkWire.reply(reply) + "\n").toByteArray()))
            if (!trusted) {
                // Half-close, then drain what the refused peer sent, bounded in bytes and time.
                s.shutdownOutput()
                readers.submit(Runnable {
                    val buf = ByteBuffer.allocate(4096)
                    var drained = 0
                    // Stops after MAX_LINE bytes (64 KiB) or at end of stream; the 2-second wait
                    // bounds the time, and a timeout lands in the catch below.
                    while (drained < MAX_LINE) {
                        val n = s.read(buf.clear())
                        if (n > 0) drained += n
                        if (n < 0) break
                    }
                }).get(2, TimeUnit.SECONDS)
            }
        } catch (_: Exception) {
            // A client that hung up or timed out; nothing more is owed to it.
        }
    }

    private fun answer(line: String?): VaultLinkReply {
        // Missing fields default to "", so "{}" decodes to an empty method rather than failing.
        val call = line?.let {
            try { EngineWire.json.decodeFromString<CallLine>(it) } catch (_: Exception) { null }
        }
        if (call == null) return VaultLinkReply(false, "The request wasn't understood.")
        return try {
            // A blank json field is passed on as null. runBlocking holds only this client's
            // thread.
            runBlocking { VaultLinkDoor.answerAllowed(c, true, call.method, call.json.takeIf { it.isNotBlank() }) }
        } catch (_: Exception) {
            // An operation that threw answers as a failed request.
            VaultLinkReply(false, "The ${Brand.name} app couldn't do that.")
        }
    }

    override fun close() {
        // The listener is closed before the path is deleted, so no new caller can connect to it in
        // between.
        runCatching { server?.close() }
        server = null
        runCatching { Files.deleteIfExists(socket.toPath()) }
        // Interrupts any read still waiting on a peer.
        readers.shutdownNow()
    }

    @Serializable
    private class CallLine(
        val method: String = "",
        val json: String = "",
    )

    companion object {
        /** Most bytes read for one request line. */
        private const val MAX_REQUEST = 96 * 1024 * 1024
        /** Most bytes drained from a refused peer. */
        private const val MAX_LINE = 64 * 1024

        /** The socket under XDG_RUNTIME_DIR, or null when that isn't set. */
        fun defaultSocket(): File? {
            // A blank value counts as unset. With "/run/user/1000" the socket is
            // "/run/user/1000/<Brand.id>/vaultlink.sock".
            val dir = System.getenv("XDG_RUNTIME_DIR")?.takeIf { it.isNotBlank() } ?: return null
            return File(dir, "${Brand.id}/vaultlink.sock")
        }

        /**
         * Is the process on the far end of [ch] running as our own user? The peer's user comes
         * from the kernel (SO_PEERCRED); our own is read as the owner of a throwaway temp file.
         * A throw anywhere in between answers "no".
         */
        fun sameUser(ch: SocketChannel): Boolean = try {
            val kernel = ch.getOption(ExtendedSocketOptions.SO_PEERCRED)
            val tmp = Files.createTempFile("lpv", null)
            val me = try {
                Files.getOwner(tmp).name
            } finally {
                runCatching { Files.deleteIfExists(tmp) }
            }
            // No peer credentials from the kernel answers "no".
            kernel != null && kernel.user().name == me
        } catch (_: Throwable) {
            false
        }

        /** Read to the newline, stopping at [MAX_REQUEST]; null only when nothing came at all. */
        private fun readLine(s: SocketChannel): String? {
            val ins = BufferedInputStream(Channels.newInputStream(s))
            val out = ByteArrayOutputStream()
            // A line without a newline is cut at MAX_REQUEST bytes and decoded as it stands.
            while (out.size() < MAX_REQUEST) {
                val b = ins.read()
                if (b < 0 || b == '\n'.code) break
                out.write(b)
            }
            // A bare "\n" or an immediate end of stream gives null, which answers as not
            // understood.
            return if (out.size() == 0) null else out.toString(Charsets.UTF_8)
        }

        /**
         * Make one call to the app's socket. Null when connecting or the exchange fails.
         */
        fun call(socket: File, method: String, json: String): VaultLinkReply? = try {
            val line = SocketChannel.open(StandardProtocolFamily.UNIX).use { ch ->
                ch.connect(UnixDomainSocketAddress.of(socket.toPath()))
                ch.write(ByteBuffer.wrap(
                    (EngineWire.json.encodeToString(CallLine.serializer(), CallLine(method, json)) + "\n")
                        .toByteArray(),
                ))
                Channels.newInputStream(ch).bufferedReader(Charsets.UTF_8).readLine()
            }
            // The reply is cut to 1,048,576 characters before parsing; a null line, when the app
            // closed without replying, is passed on as is.
            VaultLinkWire.parseReply(line?.take(1024 * 1024))
        } catch (_: Exception) {
            null
        }
    }
}
