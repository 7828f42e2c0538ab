package org.zalvotix.admin.platform

import java.io.ByteArrayOutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import org.zalvotix.admin.vpn.EngineAnswer
import org.zalvotix.admin.vpn.EngineWire
import org.zalvotix.admin.vpn.NetInfo
import org.zalvotix.admin.vpn.NetSpec

// The LibreVPN engine: a NetEngine that talks to the LibreVPN daemon over its
// Unix socket. One line request, one line answer per connection; every request
// carries a fresh id.
class LibreVpnEngine(
    // env override (LIBREVPN_SOCKET) before the default
    private val path: String = System.getenv("LIBREVPN_SOCKET") ?: SOCKET,
) : NetEngine {
    /**
     * Only a JVM reporting a Linux os.name counts as "linux". Anything else is "none", which both
     * setupNeeded and partner check first.
     */
    override val kind =
        if ((System.getProperty("os.name") ?: "").lowercase().contains("linux")) "linux" else "none"

    /**
     * This counter is bumped before each request, so the first id sent is 1.
     */
    private var id = 0

    // the latest box info handed in through describe(), sent along with apply
    @Volatile private var info: Map<String, NetInfo> = emptyMap()
    override fun describe(info: Map<String, NetInfo>) { this.info = info }

    private fun installed(): Boolean =
        Files.exists(Path.of(path)) ||
            Files.exists(Path.of("/lib/systemd/system/librevpn.socket")) ||
            Files.exists(Path.of("/usr/lib/systemd/system/librevpn.socket"))

    /**
     * The checks run in order: unsupported system, then not installed, then socket missing. Null
     * means the engine is ready to call.
     */
    override fun setupNeeded(): String? = when {
        kind == "none" -> "LibreVPN is not available for this system yet."
        !installed() -> "LibreVPN isn't installed."
        !Files.exists(Path.of(path)) -> "LibreVPN is not running. Start it with: sudo systemctl start librevpn.socket"
        else -> null
        }

    /**
     * HOLDS when the socket exists, HERE when installed but without a socket, and NONE when
     * unsupported or not installed.
     */
    override fun partner(): PartnerState = when {
        kind == "none" || !installed() -> PartnerState.NONE
        Files.exists(Path.of(path)) -> PartnerState.HOLDS
        else -> PartnerState.HERE
    }

    override fun openPartner(allow: Boolean) = try {
        ProcessBuilder("librevpn").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start(); true
    } catch (e: Throwable) { false }

    // one request/answer over the socket: connect, write the line, read to \n.
    // The 30 s ceiling ends the read; an exception ends as an answer carrying
    // its message.
    @Synchronized
    private fun call(line: String): EngineAnswer = setupNeeded()?.let { EngineAnswer(false, it) }
        ?: try {
            SocketChannel.open(StandardProtocolFamily.UNIX).use { ch ->
                ch.connect(UnixDomainSocketAddress.of(path))
                val out = ByteBuffer.wrap(line.toByteArray())
                // A channel write may send only part of the buffer, so keep writing until it is
                // drained.
                while (out.hasRemaining()) ch.write(out)
                val buf = ByteArrayOutputStream()
                val b = ByteBuffer.allocate(65536)
                // Each wait for data is bounded by the time left before the deadline.
                val deadline = System.currentTimeMillis() + 30_000
                ch.configureBlocking(false)
                Selector.open().use { sel ->
                    ch.register(sel, SelectionKey.OP_READ)
                    while (System.currentTimeMillis() < deadline) {
                        b.clear()
                        if (sel.select(maxOf(1L, deadline - System.currentTimeMillis())) == 0) continue
                        sel.selectedKeys().clear()
                        val n = ch.read(b)
                        if (n < 0) break
                        buf.write(b.array(), 0, n)
                        // Stop once the gathered bytes end in a newline, which closes the one-line
                        // answer.
                        if (buf.size() > 0 && buf.toByteArray().last() == '\n'.code.toByte()) break
                    }
                }
                // trim drops the trailing newline before parsing.
                EngineWire.answer(buf.toString(Charsets.UTF_8).trim())
            }
        } catch (e: Exception) {
            // When the exception has no message, its class name is used instead.
            EngineAnswer(false, "LibreVPN didn't answer (${e.message ?: e.javaClass.simpleName}).")
        }

    override fun apply(nets: List<NetSpec>, upstream: List<String>): EngineAnswer {
        // Only box info for the nets being applied is sent along.
        val keep = nets.map { it.id }.toSet()
        val id = ++this.id
        return call(EngineWire.request(id, "apply", nets, upstream,
            info = info.filterKeys(keep::contains)))
    }

    override fun status(): EngineAnswer = call(EngineWire.request(++id, "status"))

    companion object {
        const val SOCKET = "/run/librevpn/lpnet.sock"
    }
}
