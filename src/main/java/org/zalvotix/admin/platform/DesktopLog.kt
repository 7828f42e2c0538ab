package org.zalvotix.admin.platform

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.text.SimpleDateFormat
import java.util.Date

/** Rotating log at ~/.local/state/zalvotix-desktop/app.log. One line per
 *  event, owner-only permissions on a new file, and a coarse key-shape
 *  redaction in case a message ever carries a live key. */
class DesktopLog(
    private val file: File = File(System.getProperty("user.home"),
                                  ".local/state/zalvotix-desktop/app.log"),
    private val maxBytes: Long = 512 * 1024,
) {
    private val lock = Any()

    fun write(line: String) {
        runCatching {
            synchronized(lock) {
                this.file.parentFile.mkdirs()
                // Rotation is checked before appending, so the live file can pass maxBytes by up
                // to one line before the next write rotates it.
                if (this.file.length() > this.maxBytes) this.rotate()
                if (!this.file.exists()) {
                    this.file.createNewFile()
                    // Permissions are best-effort: on a file system without POSIX attributes the
                    // call throws and the file keeps default permissions.
                    runCatching {
                        Files.setPosixFilePermissions(this.file.toPath(),
                            PosixFilePermissions.fromString("rw-------"))
                    }
                }
                // Runs of 48 or more base64 or url-safe characters become "[cut]", newlines become
                // spaces so one event stays one line, and the result is capped at 600 characters.
                val clean = line.replace(Regex("[A-Za-z0-9+/=_-]{48,}"), "[cut]")
                    .replace('\n', ' ').take(600)
                this.file.appendText(
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()) + " " + clean + "\n")
            }
        } // never let logging crash anything
    }

    // Keeps two old generations: app.log.1 and app.log.2
    private fun rotate() {
        // Order matters: .2 is removed first so .1 can move onto it, then the live file becomes
        // .1; a failed rename returns false rather than throwing.
        File(this.file.path + ".2").delete()
        File(this.file.path + ".1").renameTo(File(this.file.path + ".2"))
        this.file.renameTo(File(this.file.path + ".1"))
    }
}
