package org.zalvotix.admin.platform

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.CharBuffer
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.zalvotix.admin.brand.Brand

/**
 * The desktop [Local]: host programs (ssh, ssh-keygen, secret-tool, nmcli …) run through
 * [ProcessBuilder], and files are read and written with java.io.
 *
 * A program that cannot be started answers exit 127 (the shell's command-not-found); one that
 * outlives its timeout is killed, with its children, and answers `timedOut`.
 */
class ProcessLocal : Local {

    override fun run(argv: List<String>, stdin: String?, env: Map<String, String>, timeoutMs: Int): RunResult =
        exec(argv, env, timeoutMs, stdin?.encodeToByteArray(), null)

    /** The secret goes to the program's stdin; the copies made here are wiped before this returns.
     *  The caller's array stays for the caller to save or send again, and to wipe. */
    override fun runSecret(
        argv: List<String>,
        secret: CharArray,
        env: Map<String, String>,
        timeoutMs: Int,
        onOutput: (String) -> Unit,
    ): RunResult {
        val buf = Charsets.UTF_8.encode(CharBuffer.wrap(secret))
        val bytes = ByteArray(buf.remaining()).also { buf.get(it) }
        if (buf.hasArray()) buf.array().fill(0)
        try {
            return exec(argv, env, timeoutMs, bytes, onOutput)
        } finally {
            bytes.fill(0)
        }
    }

    private fun exec(
        argv: List<String>,
        env: Map<String, String>,
        timeoutMs: Int,
        input: ByteArray?,
        onOutput: ((String) -> Unit)?,
    ): RunResult {
        val p = try {
            ProcessBuilder(argv).apply { environment().putAll(env) }.start()
        } catch (e: IOException) {
            return RunResult(127, "", "Couldn't start ${argv.firstOrNull().orEmpty()}: ${e.message.orEmpty()}")
        }
        val out = StringBuilder()
        val err = StringBuilder()
        val outReader = drain(p.inputStream, out, onOutput)
        val errReader = drain(p.errorStream, err, null)
        // stdin is fed on its own thread, so a program that writes before it reads cannot stall
        // us on a full pipe; it is always closed, so a program waiting for input sees its end.
        val feeder = thread(isDaemon = true, name = "local-stdin") {
            runCatching { p.outputStream.use { s -> if (input != null) s.write(input) } }
        }
        val finished = p.waitFor(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        if (!finished) {
            p.descendants().forEach { it.destroyForcibly() }
            p.destroyForcibly()
            runCatching { p.waitFor(2, TimeUnit.SECONDS) }
        }
        // A child left running in the background may keep the pipes open; the readers get a
        // short while to take what is there.
        outReader.join(2000); errReader.join(2000); feeder.join(500)
        val o = synchronized(out) { out.toString() }
        val e = synchronized(err) { err.toString() }
        return if (finished) RunResult(p.exitValue(), o, e) else RunResult(-1, o, e, timedOut = true)
    }

    /** Reads [stream] as UTF-8 into [into], handing each piece to [onOutput] as it comes. */
    private fun drain(stream: InputStream, into: StringBuilder, onOutput: ((String) -> Unit)?): Thread =
        thread(isDaemon = true, name = "local-read") {
            runCatching {
                InputStreamReader(stream, Charsets.UTF_8).use { r ->
                    val chunk = CharArray(4096)
                    while (true) {
                        val n = r.read(chunk)
                        if (n < 0) break
                        val s = String(chunk, 0, n)
                        synchronized(into) { into.append(s) }
                        // A failing listener never stops the read.
                        onOutput?.let { f -> runCatching { f(s) } }
                    }
                }
            }
        }

    // Places ---------------------------------------------------------------

    override fun home(): String = userHome()

    /** `$XDG_RUNTIME_DIR/<brand id>`, or a per-user folder in the temp dir when that is unset;
     *  made owner-only. */
    override fun runtimeDir(): String {
        val xdg = System.getenv("XDG_RUNTIME_DIR")?.takeIf { it.isNotBlank() }
        val dir = when {
            xdg != null -> File(xdg, Brand.id)
            isWindows() -> File(dataDir(), "run")
            else -> File(System.getProperty("java.io.tmpdir"), "${Brand.id}-${System.getProperty("user.name")}")
        }
        if (!dir.isDirectory) {
            dir.mkdirs()
            ownerOnly(dir, "rwx------")
        }
        if (xdg == null && !isWindows()) checkOwnDir(dir)
        return dir.path
    }

    /** The shared-temp folder must be a real folder of this user; it is then kept owner-only. */
    private fun checkOwnDir(dir: File) {
        val p = dir.toPath()
        val owner = runCatching { Files.getOwner(p, LinkOption.NOFOLLOW_LINKS).name }.getOrNull()
        if (Files.isSymbolicLink(p) || !dir.isDirectory || owner != System.getProperty("user.name")) {
            throw IOException("${dir.path} is not a folder owned by this user")
        }
        ownerOnly(dir, "rwx------")
    }

    /** The text of a resource shipped with the app: on the class path, else in the install
     *  folder's lib/; empty when neither has it. */
    override fun resource(name: String): String {
        ProcessLocal::class.java.getResourceAsStream("/$name")?.use { return it.readBytes().decodeToString() }
        val f = File(Brand.installDir, "lib/$name")
        return runCatching { f.readText() }.getOrDefault("")
    }

    /** The shipped status capture program ([resource] `libreadmin-status.sh`). */
    override fun statusScript(): String = resource(STATUS_SCRIPT)

    override fun statusKeyPath(): String = File(configDir(), "status/status_ed25519").path

    // Files ----------------------------------------------------------------

    override fun exists(path: String): Boolean = File(path).exists()

    /** The `*.pub` files of ~/.ssh with their text, by name. */
    override fun sshPublicKeys(): List<PublicKeyFile> =
        sshDir().listFiles { f -> f.isFile && f.name.endsWith(".pub") }.orEmpty()
            .sortedBy { it.name }
            .mapNotNull { f -> runCatching { PublicKeyFile(f.path, f.readText()) }.getOrNull() }

    /** The paths of the plain files in ~/.ssh, by name. */
    override fun sshFiles(): List<String> =
        sshDir().listFiles { f -> f.isFile }.orEmpty().sortedBy { it.name }.map { it.path }

    private fun sshDir() = File(userHome(), ".ssh")

    override fun readText(path: String): String? =
        runCatching { File(path).takeIf { it.isFile }?.readText() }.getOrNull()

    override fun makeDir(path: String) {
        File(path).mkdirs()
    }

    /** Made owner-only (0600) before the text goes in. */
    override fun writePrivate(path: String, text: String) =
        writeOwnerOnly(path, text, StandardOpenOption.TRUNCATE_EXISTING)

    override fun appendPrivate(path: String, text: String) =
        writeOwnerOnly(path, text, StandardOpenOption.APPEND)

    private fun writeOwnerOnly(path: String, text: String, mode: StandardOpenOption) {
        val f = File(path)
        f.absoluteFile.parentFile?.mkdirs()
        val p = f.toPath()
        if (!f.exists()) {
            runCatching { Files.createFile(p, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))) }
        }
        ownerOnly(f, "rw-------")
        Files.write(p, text.encodeToByteArray(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode)
    }

    override fun writeText(path: String, text: String) {
        val f = File(path)
        f.absoluteFile.parentFile?.mkdirs()
        f.writeText(text)
    }

    /** [line] becomes the file's first line; a missing file is made with just that line. */
    override fun prependLine(path: String, line: String) {
        val f = File(path)
        val old = readText(path)
        if (old == null) writeText(path, line + "\n") else f.writeText(line + "\n" + old)
    }

    override fun delete(path: String) {
        File(path).delete()
    }

    override fun envVar(name: String): String? = System.getenv(name)

    /** POSIX permissions where the file system has them; elsewhere nothing is changed. */
    private fun ownerOnly(f: File, perms: String) {
        runCatching { Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString(perms)) }
    }

    private companion object {
        const val STATUS_SCRIPT = "libreadmin-status.sh"
    }
}
