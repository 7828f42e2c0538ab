/*
 * Stand-in for the LibreVault daemon, which cannot be had here. Written from the app's own callers
 * only (platform/DesktopVaultTransport.kt and platform/LibreVaultSecrets.kt): it serves the
 * line-JSON control socket at $XDG_RUNTIME_DIR/librevault/control.sock, one request line in, one
 * reply line out, and keeps what the app saves in an owner-only file under
 * ${XDG_DATA_HOME:-~/.local/share}/librevault-standin/ so a restart keeps it. The vault it
 * answers for is always set up, unlocked and ready. The secrets are kept in that file as given,
 * not encrypted: it is for trying the app, not for real passwords.
 *
 * Start: java -cp target/classes:$(cat target/cp.txt) org.zalvotix.standin.LibreVaultStandInKt [--tray|--unlock]
 */
package org.zalvotix.standin

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.StandardProtocolFamily
import java.net.URI
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.system.exitProcess

import kotlinx.serialization.Serializable

import org.zalvotix.admin.vpn.EngineWire
import org.zalvotix.admin.vpn.VaultChange
import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultRequest
import org.zalvotix.admin.vpn.VaultServer
import org.zalvotix.admin.vpn.VaultWebLogin
import org.zalvotix.admin.vpn.VaultWire

const val STANDIN_VERSION = "0.1-standin"

/** One request line, as DesktopVaultTransport writes it. */
@Serializable
class CallLine(val method: String = "", val json: String = "")

/** One secret kept for a server (disk, root, key) or an account (company). */
@Serializable
data class Kept(val serverId: String = "", val kind: String, val id: String, val value: String)

/** One web login; [host] is the site's host, the key it is found by. */
@Serializable
data class Login(
    val id: String,
    val name: String = "",
    val host: String,
    val site: String = "",
    val username: String = "",
    val password: String = "",
    val totp: String? = null,
)

/** One change of a server's secrets, kept for the `changes` method. */
@Serializable
data class Change(val serverId: String, val kind: String, val at: String, val by: String, val rev: Long)

/** The first keyring: salted PBKDF2 hashes of its password and recovery code. */
@Serializable
data class Keyring(val salt: String, val password: String, val code: String, val at: String)

@Serializable
data class Store(
    val rev: Long = 0,
    val kept: List<Kept> = emptyList(),
    val logins: List<Login> = emptyList(),
    val changes: List<Change> = emptyList(),
    val keyring: Keyring? = null,
)

/** The vault: what is kept, read and written under one lock, saved to [file] on each change. */
class StandInVault(private val file: Path) {
    private var store: Store = load()

    private fun load(): Store {
        if (!Files.exists(file)) return Store()
        return runCatching { EngineWire.json.decodeFromString(Store.serializer(), Files.readString(file)) }
            .getOrElse { e ->
                System.err.println("librevault-standin: ${file} could not be read (${e.message}); starting empty")
                Store()
            }
    }

    private fun persist() {
        val dir = file.parent
        if (!Files.exists(dir)) Files.createDirectories(dir, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
        val tmp = dir.resolve(file.fileName.toString() + ".new")
        Files.deleteIfExists(tmp)
        Files.createFile(tmp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        Files.writeString(tmp, EngineWire.json.encodeToString(Store.serializer(), store))
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Applies [change] to the store, moves the revision on and writes it out. */
    private fun commit(change: (Store, Long) -> Store) {
        val rev = store.rev + 1
        // The history keeps the newest 500 changes.
        store = change(store, rev).let { it.copy(rev = rev, changes = it.changes.takeLast(500)) }
        persist()
    }

    private fun now() = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()

    @Synchronized
    fun answer(method: String, r: VaultRequest): VaultReply = when (method) {
        "hello" -> VaultReply(ok = true, hasVault = true, unlocked = true, ready = true,
            version = STANDIN_VERSION, rev = store.rev.toString())
        "changes" -> VaultReply(ok = true, rev = store.rev.toString(),
            changes = store.changes.filter { it.serverId == r.serverId }
                .map { VaultChange(kind = it.kind, at = it.at, by = it.by) })
        "disk", "root" -> read(method, r.serverId, "There is no $method password for that server")
        "key" -> read(method, r.serverId, "There is no sign-in key for that server")
        "account" -> read("company", r.account, "There is no company key for that account")
        "has" -> VaultReply(ok = true, held = r.ids.filter { id ->
            store.kept.any { it.id == id || it.serverId == id || it.kind + ":" + it.id == id } ||
                store.logins.any { it.id == id }
        })
        "servers" -> VaultReply(ok = true, servers = store.kept.map { it.serverId }.filter { it.isNotBlank() }
            .distinct().map { VaultServer(id = it) })
        "save" -> save(r)
        "forget" -> forget(r.serverId)
        "firstkeyring" -> firstKeyring(r)
        "weblogin" -> VaultReply(ok = true, logins = loginsFor(r.site)
            .map { VaultWebLogin(id = it.id, name = it.name, username = it.username, hasCode = it.totp != null) })
        "webfill" -> loginsFor(r.site).firstOrNull { it.id == r.loginId }
            ?.let { VaultReply(ok = true, logins = listOf(VaultWebLogin(it.id, it.name, it.username, it.password, it.totp != null))) }
            ?: VaultReply(error = "There is no such login for that site")
        "webcode" -> loginsFor(r.site).firstOrNull { it.id == r.loginId }?.totp
            ?.let { Totp.now(it) }
            ?.let { (code, left) -> VaultReply(ok = true, code = code, codeSeconds = left) }
            ?: VaultReply(error = "There is no code for that login")
        else -> VaultReply(error = "unknown")
    }

    private fun read(kind: String, id: String, none: String): VaultReply {
        if (id.isBlank()) return VaultReply(error = none)
        val k = store.kept.lastOrNull { it.kind == kind && it.id == id } ?: return VaultReply(error = none)
        return VaultReply(ok = true, secret = k.value)
    }

    private fun save(r: VaultRequest): VaultReply {
        if (r.records.isEmpty()) return VaultReply(error = "There is nothing to save")
        val at = now()
        val login = r.records.firstOrNull { it.kind == "login" }
        if (login != null) {
            // A web login: the password, its name in the record's id, and maybe its TOTP secret.
            if (r.loginId.isBlank() || r.site.isBlank()) return VaultReply(error = "A login needs an id and a site")
            val totp = r.records.firstOrNull { it.kind == "totp" }?.value
            commit { s, rev ->
                val old = s.logins.firstOrNull { it.id == r.loginId }
                val kept = when {
                    totp == null -> old?.totp
                    totp == "clear" -> null
                    else -> totp
                }
                val new = Login(r.loginId, login.id ?: old?.name.orEmpty(), hostOf(r.site), r.site,
                    r.username, login.value, kept)
                s.copy(logins = s.logins.filter { it.id != r.loginId } + new)
            }
            return VaultReply(ok = true, saved = true)
        }
        commit { s, rev ->
            var kept = s.kept
            val changes = s.changes.toMutableList()
            for (rec in r.records) {
                val id = rec.id ?: if (rec.kind == "company") r.account else r.serverId
                if (id.isBlank()) continue
                // A company key saved for a server is filed under that server as well as the
                // account, so both keep their own copy.
                kept = kept.filter { !(it.kind == rec.kind && it.id == id && it.serverId == r.serverId) } +
                    Kept(r.serverId, rec.kind, id, rec.value)
                if (r.serverId.isNotBlank()) changes += Change(r.serverId, rec.kind, at, "app", rev)
            }
            s.copy(kept = kept, changes = changes)
        }
        return VaultReply(ok = true, saved = true)
    }

    private fun forget(serverId: String): VaultReply {
        if (serverId.isBlank()) return VaultReply(error = "There is no such server")
        val gone = store.kept.filter { it.serverId == serverId }
        // Nothing held for it is already forgotten.
        if (gone.isEmpty()) return VaultReply(ok = true)
        val at = now()
        commit { s, rev ->
            s.copy(kept = s.kept - gone.toSet(),
                changes = s.changes + gone.map { Change(serverId, it.kind, at, "app", rev) })
        }
        return VaultReply(ok = true)
    }

    private fun firstKeyring(r: VaultRequest): VaultReply {
        if (store.keyring != null) return VaultReply(error = "has-keyring")
        val password = r.records.firstOrNull { it.kind == "password" }?.value.orEmpty()
        val code = r.records.firstOrNull { it.kind == "code" }?.value.orEmpty()
        if (password.isEmpty() || code.isBlank()) return VaultReply(error = "A keyring needs a password and a code")
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val b64 = Base64.getEncoder()
        val ring = Keyring(b64.encodeToString(salt), b64.encodeToString(pbkdf2(password, salt)),
            b64.encodeToString(pbkdf2(code, salt)), now())
        commit { s, _ -> s.copy(keyring = ring) }
        return VaultReply(ok = true, saved = true)
    }

    private fun pbkdf2(secret: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(secret.toCharArray(), salt, 210_000, 256)).encoded

    private fun loginsFor(site: String): List<Login> {
        val host = hostOf(site)
        if (host.isBlank()) return emptyList()
        return store.logins.filter { it.host == host }
    }
}

/** The host of a site given as an address or a bare host name, lower case. */
fun hostOf(site: String): String {
    val s = site.trim()
    val withScheme = if ("://" in s) s else "https://$s"
    return runCatching { URI(withScheme).host }.getOrNull()?.lowercase()?.removeSuffix(".")
        ?: s.substringAfter("://").substringBefore('/').substringBefore(':').lowercase()
}

/** Time-based one-time codes (RFC 6238) from a base32 secret or an otpauth:// address. */
object Totp {
    /** The current code and the seconds it stays valid; null when [spec] holds no usable secret. */
    fun now(spec: String, atMs: Long = System.currentTimeMillis()): Pair<String, Int>? {
        val params = if (spec.startsWith("otpauth://")) spec.substringAfter('?', "").split('&')
            .mapNotNull { p -> p.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].lowercase() to java.net.URLDecoder.decode(it[1], Charsets.UTF_8) } }
            .toMap() else mapOf("secret" to spec)
        val key = base32(params["secret"] ?: return null) ?: return null
        val digits = params["digits"]?.toIntOrNull()?.takeIf { it in 6..8 } ?: 6
        val period = params["period"]?.toLongOrNull()?.takeIf { it > 0 } ?: 30L
        val alg = when (params["algorithm"]?.uppercase()) { "SHA256" -> "HmacSHA256"; "SHA512" -> "HmacSHA512"; else -> "HmacSHA1" }
        val secs = atMs / 1000
        val counter = secs / period
        val mac = Mac.getInstance(alg).apply { init(SecretKeySpec(key, alg)) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array())
        val o = h.last().toInt() and 0x0f
        val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        var mod = 1
        repeat(digits) { mod *= 10 }
        val code = (bin % mod).toString().padStart(digits, '0')
        return code to (period - secs % period).toInt()
    }

    private fun base32(s: String): ByteArray? {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val clean = s.uppercase().filter { it != '=' && !it.isWhitespace() && it != '-' }
        if (clean.isEmpty()) return null
        val out = java.io.ByteArrayOutputStream()
        var buf = 0
        var bits = 0
        for (ch in clean) {
            val v = alphabet.indexOf(ch)
            if (v < 0) return null
            buf = (buf shl 5) or v
            bits += 5
            if (bits >= 8) { out.write((buf shr (bits - 8)) and 0xff); bits -= 8 }
        }
        return out.toByteArray()
    }
}

/** What a request says, for the log line; never a secret. */
private fun about(r: VaultRequest): String = buildList {
    if (r.serverId.isNotBlank()) add("server=" + r.serverId)
    if (r.account.isNotBlank()) add("account=" + r.account)
    if (r.site.isNotBlank()) add("site=" + r.site)
    if (r.loginId.isNotBlank()) add("login=" + r.loginId)
    if (r.records.isNotEmpty()) add("records=" + r.records.joinToString(",") { it.kind })
    if (r.ids.isNotEmpty()) add("ids=" + r.ids.size)
    r.edition?.let { add("edition") }
}.joinToString(" ")

private fun serve(ch: SocketChannel, vault: StandInVault) {
    ch.use {
        val line = BufferedReader(InputStreamReader(Channels.newInputStream(ch), Charsets.UTF_8)).readLine() ?: return
        val call = runCatching { EngineWire.json.decodeFromString(CallLine.serializer(), line) }.getOrNull()
        val request = call?.let { VaultWire.parseRequest(it.json) }
        val reply = if (call == null || request == null) VaultReply(error = "unknown")
            else runCatching { vault.answer(call.method, request) }
                .getOrElse { e -> VaultReply(error = "failed: " + (e.message ?: e::class.simpleName)) }
        System.err.println("librevault-standin: ${call?.method ?: "(unreadable line)"} ${request?.let(::about).orEmpty()}" +
            " -> " + (if (reply.ok) "ok" else "error=" + reply.error))
        val out = VaultWire.reply(reply) + "\n"
        val buf = ByteBuffer.wrap(out.toByteArray(Charsets.UTF_8))
        while (buf.hasRemaining()) ch.write(buf)
    }
}

fun main(args: Array<String>) {
    // The packaged program is started with --tray (quietly) or --unlock; both just serve here.
    val bad = args.filter { it != "--tray" && it != "--unlock" }
    if (bad.isNotEmpty()) {
        System.err.println("usage: LibreVaultStandIn [--tray|--unlock]")
        exitProcess(2)
    }
    val runtime = System.getenv("XDG_RUNTIME_DIR")?.takeIf(String::isNotBlank) ?: run {
        System.err.println("librevault-standin: XDG_RUNTIME_DIR is not set")
        exitProcess(1)
    }
    val ownerDir = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------"))
    val dir = File(runtime, "librevault").toPath()
    if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) Files.createDirectories(dir, ownerDir)
    Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx------"))
    val sock = dir.resolve("control.sock")
    if (Files.exists(sock, LinkOption.NOFOLLOW_LINKS)) {
        // One that still answers belongs to a running vault; only a dead one is removed.
        val live = !Files.isSymbolicLink(sock) && runCatching {
            SocketChannel.open(StandardProtocolFamily.UNIX).use { it.connect(UnixDomainSocketAddress.of(sock)) }
        }.isSuccess
        if (live) {
            System.err.println("librevault-standin: a vault already answers at $sock")
            exitProcess(1)
        }
        Files.delete(sock)
    }
    val dataHome = System.getenv("XDG_DATA_HOME")?.takeIf(String::isNotBlank)?.let { File(it) }
        ?: File(System.getenv("HOME")?.takeIf(String::isNotBlank) ?: System.getProperty("user.home"), ".local/share")
    val storeDir = File(dataHome, "librevault-standin").toPath()
    if (!Files.isDirectory(storeDir)) Files.createDirectories(storeDir, ownerDir)
    val vault = StandInVault(storeDir.resolve("vault.json"))

    val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
    server.bind(UnixDomainSocketAddress.of(sock))
    // The app only talks to a socket with no group or other bits.
    Files.setPosixFilePermissions(sock, PosixFilePermissions.fromString("rw-------"))
    Runtime.getRuntime().addShutdownHook(Thread { runCatching { server.close(); Files.deleteIfExists(sock) } })
    System.err.println("librevault-standin $STANDIN_VERSION: serving $sock, keeping ${storeDir.resolve("vault.json")}")
    while (true) {
        // Closed by the shutdown hook: the process is ending.
        val ch = try { server.accept() } catch (e: java.nio.channels.ClosedChannelException) { return }
        Thread({ runCatching { serve(ch, vault) } }, "librevault-standin-call").apply { isDaemon = true; start() }
    }
}
