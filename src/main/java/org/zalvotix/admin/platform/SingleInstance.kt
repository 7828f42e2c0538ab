package org.zalvotix.admin.platform

import androidx.compose.runtime.internal.StabilityInferred
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.zalvotix.admin.brand.Brand

/**
 * Keeps one process of this [Brand] per directory: an OS file lock on `instance.lock` says that
 * *someone* is alive, and a loopback socket is how the next one tells it.
 *
 * The socket only ever listens on `127.0.0.1`. Every request has to carry a random token that lives
 * nowhere but the owner's own `instance.json`, written while it holds the lock.
 *
 * Only commands registered with [on] are answered; everything else is refused.
 */
internal class SingleInstance private constructor(
    private val dir: File,
    private val channel: FileChannel,
    private val lock: FileLock,
    private val server: ServerSocket,
    private val token: String,
) : Closeable {

    internal val boundTo: InetAddress get() = server.inetAddress

    val port: Int get() = server.localPort

    internal val secret: String get() = token

    // Command handlers, registered with [on].
    private val handlers = ConcurrentHashMap<String, (Map<String, String>) -> InstanceReply>()

    /**
     * A second registration for the same command replaces the first.
     */
    fun on(command: String, handler: (Map<String, String>) -> InstanceReply) {
        handlers[command] = handler
    }

    @Volatile private var open = true

    private fun accept() {
        while (open) {
            // Every connection gets its own thread. A slow or silent peer must never be able to hold up
            // the one loop that answers the others - otherwise a wedged client is a wedged instance.
            val s = try { server.accept() } catch (e: Exception) { return }
            // Daemon threads do not keep the JVM alive after the app exits.
            Thread { serve(s) }.apply { isDaemon = true; name = "lp-instance-client" }.start()
        }
    }

    private fun serve(s: Socket) {
        s.use {
            try {
                // A peer that goes silent frees its thread after 5 seconds.
                s.soTimeout = 5000
                // A peer that sends nothing gets no reply at all.
                val line = readLine(s) ?: return
                val reply = try { handle(Json.parseToJsonElement(line).jsonObject) }
                            catch (e: Exception) { InstanceReply(false, "bad request") }
                val out = s.getOutputStream()
                out.write((encode(reply) + "\n").toByteArray())
                out.flush()
            } catch (_: Exception) { /* one bad client is not an instance failure */ }
        }
    }

    private fun handle(req: JsonObject): InstanceReply {
        val given = req["token"]?.jsonPrimitive?.contentOrNull.orEmpty()
        // A byte compare that does not leak where a guess went wrong.
        val ok = MessageDigest.isEqual(given.toByteArray(), token.toByteArray())
        if (!ok) return InstanceReply(false, "not allowed")
        // Checked only after the token, so a stranger learns nothing beyond "not allowed".
        if (req["v"]?.jsonPrimitive?.intOrNull != VERSION) return InstanceReply(false, "unsupported version")
        val cmd = req["cmd"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val h = handlers[cmd] ?: return InstanceReply(false, "unknown command")
        val args = req["args"]?.jsonObject
            ?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap()
        // A handler's exception text is never sent; the caller only gets a generic failure.
        return try { h(args) } catch (e: Exception) { InstanceReply(false, "the command failed") }
    }

    override fun close() {
        // Cleared before the server closes, so the accept loop returns when accept throws instead
        // of trying again.
        open = false
        runCatching { server.close() }
        // The info file goes while the lock is still held; released first, a new owner could write
        // its own file and this delete would remove it.
        runCatching { File(dir, INFO).delete() }
        runCatching { lock.release() }
        runCatching { channel.close() }
    }

    companion object {

        /** How many bytes the owner reads of one request line. */
        private const val MAX_LINE = 64 * 1024
        /** How many bytes a sender reads of one reply line. */
        private const val MAX_REPLY = 4 * 1024 * 1024

        const val VERSION = 1
        const val LOCK = "instance.lock"

        /** instance.json - the port, and the token that proves we are talking to our own. */
        const val INFO = "instance.json"

        /** Where the lock lives. The demo gets its own directory, holding its own lock. */
        fun folder(demo: Boolean): File =
            if (demo) File(System.getProperty("java.io.tmpdir"), "${Brand.id}-demo-${System.getProperty("user.name") ?: "user"}")
            else configDir()

        /** A directory and a file of ours get this much of the account. Best-effort: no-op off POSIX. */
        private fun restrictPermissions(f: File, dir: Boolean) = runCatching {
            Files.setPosixFilePermissions(
                f.toPath(),
                PosixFilePermissions.fromString(if (dir) "rwx------" else "rw-------"),
            )
        }

        /** The lock, and a token to prove a talker is one of ours. */
        fun claim(dir: File): SingleInstance? {
            dir.mkdirs()
            restrictPermissions(dir, dir = true)
            val lockFile = File(dir, LOCK)
            val ch = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            // OverlappingFileLockException means this same JVM already holds the lock; either way
            // the answer is that someone else owns the directory.
            val lock = try { ch.tryLock() }
                       catch (e: OverlappingFileLockException) { null }
                       catch (e: Exception) { null }
            // Another owner is alive; the channel is closed so this process keeps no handle on the
            // lock file.
            if (lock == null) { ch.close(); return null }
            restrictPermissions(lockFile, dir = false)
            // Loopback only: the lock decides who is first, this is only how they talk afterwards.
            val server = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
            // 32 random bytes become 64 hex digits; a byte of -1 formats as "ff", so every byte
            // gives exactly two.
            val token = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

            val info = File(dir, INFO)
            // Delete first so createNewFile makes a fresh file, then restrict it before writing,
            // so the token never sits in a file others can read.
            info.delete()
            info.createNewFile()
            restrictPermissions(info, dir = false)
            val data = buildJsonObject {
                put("v", VERSION)
                put("port", server.localPort)
                put("token", token)
                put("pid", ProcessHandle.current().pid())
            }
            info.writeText(data.toString())

            val inst = SingleInstance(dir, ch, lock, server, token)
            // The socket is already bound, so a connection made before this thread runs waits in
            // the backlog of 8.
            Thread { inst.accept() }.apply { isDaemon = true; name = "lp-instance" }.start()
            return inst
        }

        /** Wake whoever holds the lock. Waits [waitMs] for them to get as far as listening. */
        fun send(
            dir: File,
            command: String,
            args: Map<String, String> = emptyMap(),
            waitMs: Long = 4000,
            token: String? = null,
            /** How long to wait for an *answer*, as opposed to the connection. */
            replyMs: Int = 5000,
        ): InstanceReply? {
            val deadline = System.currentTimeMillis() + waitMs
            // At least one attempt is always made, even when waitMs is 0; null means nothing
            // answered before the deadline.
            while (true) {
                val info = try {
                    when {
                        // A caller that already has the token skips the ownership check of the file.
                        token != null -> Json.parseToJsonElement(File(dir, INFO).readText()).jsonObject
                        ours(File(dir, INFO)) -> Json.parseToJsonElement(File(dir, INFO).readText()).jsonObject
                        else -> null
                    }
                } catch (_: Exception) { null }
                val port = info?.get("port")?.jsonPrimitive?.intOrNull
                // A token the caller passes in wins over the one in the file.
                val tok = token ?: info?.get("token")?.jsonPrimitive?.contentOrNull
                if (port != null && tok != null) {
                    try {
                        Socket().use { s ->
                            s.connect(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 1500)
                            s.soTimeout = replyMs
                            val req = buildJsonObject {
                                put("v", VERSION); put("token", tok); put("cmd", command)
                                put("args", buildJsonObject { args.forEach { (k, v) -> put(k, v) } })
                            }
                            val out = s.getOutputStream()
                            out.write((req.toString() + "\n").toByteArray())
                            out.flush()
                            readLine(s, MAX_REPLY)?.let { line ->
                                val o = Json.parseToJsonElement(line).jsonObject
                                return InstanceReply(
                                    ok = o["ok"]?.jsonPrimitive?.booleanOrNull == true,
                                    error = o["error"]?.jsonPrimitive?.contentOrNull,
                                    data = o["data"]?.jsonObject
                                        ?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap(),
                                )
                            }
                        }
                    } catch (_: Exception) { /* not up yet, or gone */ }
                }
                Thread.sleep(150)
                if (System.currentTimeMillis() >= deadline) return null
            }
        }

        private fun encode(r: InstanceReply): String = buildJsonObject {
            put("v", VERSION)
            put("ok", r.ok)
            r.error?.let { put("error", it) }
            // Left out when empty; the sender reads a missing "data" as an empty map.
            if (r.data.isNotEmpty()) put("data", buildJsonObject { r.data.forEach { (k, v) -> put(k, v) } })
        }.toString()

        /** The file is ours to use: us as owner, and no one else able to read or write it. */
        internal fun ours(f: File): Boolean = try {
            val view = Files.getFileAttributeView(f.toPath(), PosixFileAttributeView::class.java)
            // Without POSIX attributes there is nothing to check, so the file is accepted.
            if (view == null) true   // no POSIX ownership to check
            else view.readAttributes().let { a ->
                a.owner().name == System.getProperty("user.name") &&
                    a.permissions().none {
                        // Only read and write bits are checked; group or other execute bits do not
                        // matter.
                        it == PosixFilePermission.GROUP_READ || it == PosixFilePermission.GROUP_WRITE ||
                            it == PosixFilePermission.OTHERS_READ || it == PosixFilePermission.OTHERS_WRITE
                    }
            }
        } catch (_: Exception) { false }

        /**
         * One line, of at most [max] bytes.
         *
         * Plain `readLine` grows its buffer until something ends the line, so a peer that never sends a
         * newline would be enough to run the process out of memory; this one stops reading at [max].
         */
        private fun readLine(s: Socket, max: Int = MAX_LINE): String? {
            val ins = s.getInputStream().buffered()
            val buf = ByteArrayOutputStream()
            // A longer line is cut at max bytes: 64 KiB for requests, 4 MiB for replies.
            while (buf.size() < max) {
                val b = ins.read()
                if (b < 0 || b == '\n'.code) break
                buf.write(b)
            }
            // Decoded only after all bytes are in, so a multi-byte character is never split; an
            // empty line is null.
            return if (buf.size() == 0) null else buf.toString("UTF-8")
        }
    }
}
