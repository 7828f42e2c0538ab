package org.zalvotix.admin.update

import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.io.use
import kotlin.ranges.coerceIn

/**
 * Gets an [UpdateOffer]'s file down, and proves it is the same file the server
 * published.
 *
 * ### Policy
 *
 *  - **One file saved at a time.**  Every other file in the directory is deleted
 *    when a download starts, so leftovers never pile up.
 *  - **Resume.** Bytes are written to a `.part` file and only moved into place
 *    once it has all arrived, so a download cut off by the network continues
 *    where it stopped instead of starting over.
 *  - **A download is trusted only when it matches its digest.** A size match is
 *    not enough for anything that will be installed, so every byte is hashed
 *    before the file can be used.
 *  - **One writer at a time.**  Two downloads sharing one directory would write
 *    the same file and corrupt it opposite each other, so each directory has a lock.
 *  - **Anything other than a whole, correct file is an error.**
 *
 * The connection is taken as a function, so the state machine can be driven by
 * a fake one in tests.
 */
class UpdateDownload(
    /** The folder downloads are kept in. */
    private val dir: File,

    /** A seam for tests.  Returns `null` for an address it will not open. */
    private val open: (url: String, from: Long) -> Answer? = ::httpOpen,
) {

    /** A server's reply to a download request. */
    class Answer(
        val code: Int,
        /** Where the reply's bytes begin in the file; -1 where a ranged reply does not say. */
        val start: Long,
        /** -1 where the reply does not say. */
        val length: Long,
        val body: InputStream,
        val close: () -> Unit = {},
    )

    sealed class Result {
        data class Ready(val file: File) : Result()
        data class Failed(val message: String) : Result()
    }

    fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }

    /** The finished file, under the name its version gives it. */
    fun finalFile(spec: UpdateSpec, offer: UpdateOffer) =
        File(dir, "${spec.stem}-${offer.version}.${spec.ext}")

    fun partFile(spec: UpdateSpec, offer: UpdateOffer) =
        File(dir, "${spec.stem}-${offer.version}.${spec.ext}.part")

    /** Whatever is in the directory but these two exact files is deleted. */
    private fun keepOnly(spec: UpdateSpec, offer: UpdateOffer) {
        val keep = setOf(finalFile(spec, offer).name, partFile(spec, offer).name)
        dir.listFiles()?.forEach { if (it.name !in keep) it.delete() }
    }

    fun ready(spec: UpdateSpec, offer: UpdateOffer): Boolean {
        val f = finalFile(spec, offer)
        return f.isFile && f.length() == offer.size
    }

    /** How much of the offer's file is on disk, from 0 to 1. */
    fun saved(spec: UpdateSpec, offer: UpdateOffer): Float =
        if (ready(spec, offer)) 1f
        else partFile(spec, offer).let {
            // For example, a 3 MiB part of a 12 MiB offer gives 0.25. A size of 0 gives 0 instead
            // of dividing by zero.
            if (it.isFile && offer.size > 0) (it.length().toFloat() / offer.size).coerceIn(0f, 1f) else 0f
        }

    /**
     * Brings the offer's file to disk, resuming an earlier attempt where it can.
     * Never returns a file which does not match its digest.
     */
    fun fetch(spec: UpdateSpec, offer: UpdateOffer, progress: (Float) -> Unit): Result = synchronized(lock(dir)) {
        dir.mkdirs()
        keepOnly(spec, offer)

        val f = finalFile(spec, offer)
        if (ready(spec, offer)) {
            // The size check in ready is not proof. A right-sized file with the wrong digest is
            // deleted below.
            if (sha256(f) == offer.sha256) {
                progress(1f)
                return Result.Ready(f)
            }
        }
        // A finished file that is missing, incomplete or wrong is not kept.
        f.delete()

        val part = partFile(spec, offer)
        // A part longer than the offer cannot be a prefix of it, so it is dropped and the download
        // starts from zero.
        if (part.length() > offer.size) part.delete()

        // Two takes at a whole file before saying why one did not arrive.
        var finished = false
        for (attempt in 0 until 2) {
            val have = if (part.isFile) part.length() else 0L
            if (have < offer.size) {
                val err = receive(offer, part, have, progress)
                if (err != null) return Result.Failed(err)
            }
            // A stream that ended early, or a 416 on a short part, leaves the wrong length. The
            // part is removed so the second attempt starts from zero.
            if (part.length() != offer.size) {
                part.delete()
                if (attempt == 1) return Result.Failed(BROKEN)
                continue
            }
            if (sha256(part) == offer.sha256) {
                if (!part.renameTo(finalFile(spec, offer))) {
                    part.delete(); return Result.Failed(NO_DOWNLOAD)
                }
                progress(1f)
                finished = true
                break
            }
            part.delete()
            // A digest mismatch on a download that began at zero fails at once. Only a resumed
            // part gets a second, fresh attempt.
            if (attempt == 1 || have == 0L) return Result.Failed(BROKEN)
        }
        if (finished) return Result.Ready(finalFile(spec, offer))
        return Result.Failed(BROKEN)
    }

    /** Reads one connection's worth into [part], resuming from [have] if the server agrees. */
    private fun receive(offer: UpdateOffer, part: File, have: Long, progress: (Float) -> Unit): String? {
        val a = try {
            open(offer.url, have)
        } catch (e: Exception) {
            null
        } ?: return NO_DOWNLOAD
        return try {
            val append = when {
                // A ranged reply is appended only when it starts exactly at the bytes on disk. A
                // missing Content-Range gives -1 and falls through to the error branch, so bytes
                // are never spliced in at the wrong offset.
                a.code == 206 && a.start == have -> true
                a.code == 200 -> false
                // The server has nothing past the resume point. The length check in fetch then
                // decides whether the part is whole or has to be thrown away.
                a.code == 416 && have > 0 -> return null     // nothing past what is already here
                else -> return NO_DOWNLOAD
            }
            val start = if (append) have else 0L
            RandomAccessFile(part, "rw").use { out ->
                out.setLength(start)
                out.seek(start)
                var got = start
                var last = 0L
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = a.body.read(buf)
                    if (n < 0) break
                    got += n
                    // Never more than the offer's size, nor more than 400 MiB.
                    if (got > offer.size || got > 419_430_400L) {
                        // More than was agreed is never the file; it is nothing kept.
                        out.close(); part.delete(); return BROKEN
                    }
                    out.write(buf, 0, n)
                    val now = System.currentTimeMillis()
                    // Progress is reported at most about every 200 ms. last starts at 0, so the
                    // first chunk always reports.
                    if (now - last > 200) {
                        last = now
                        // For example, 5 MiB received of a 20 MiB offer reports 0.25.
                        progress((got.toFloat() / offer.size).coerceIn(0f, 1f))
                    }
                }
            }
            null
        } catch (e: Exception) {
            // Bytes written before a read or write fails stay in the part file, so the next fetch
            // resumes from them.
            NO_DOWNLOAD
        } finally {
            // Each close runs on its own, so a failing body close still disconnects.
            runCatching { a.body.close() }
            runCatching { a.close() }
        }
    }

    companion object {
        const val NO_DOWNLOAD = "The update could not be downloaded. Check your connection and try again."

        /** The download did not arrive whole or did not match its digest. */
        const val BROKEN = "The update did not arrive whole, so it was not installed. " +
            "Please try again."

        /** Says where a ranged reply's byte range begins, or `null` where it does not. */
        fun contentRangeStart(h: String?): Long? {
            h ?: return null
            // `bytes 1234-9676/9677`
            val range = h.trim().removePrefix("bytes").trim().substringBefore('-')
            return range.toLongOrNull()
        }

        fun sha256(f: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { s ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = s.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            // Lowercase hex, 64 characters. It is compared to offer.sha256 as an exact string.
            return md.digest().joinToString("") { "%02x".format(it) }
        }

        /** One download at a time writing to one directory */
        private val locks = HashMap<String, Any>()
        /**
         * The lock is keyed by absolute path, so two File objects naming one directory share it.
         */
        private fun lock(d: File): Any = synchronized(locks) { locks.getOrPut(d.absolutePath) { Any() } }

        fun httpOpen(url: String, from: Long): Answer? {
            // Only HTTPS addresses are opened.
            if (!url.startsWith("https://")) return null
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 15000
            c.readTimeout = 30000
            c.instanceFollowRedirects = true
            // Range is sent only when resuming. A fresh download asks for the whole file.
            if (from > 0) c.setRequestProperty("Range", "bytes=$from-")
            val code = c.responseCode
            // 416 is passed through so receive can tell "already complete" from a failure.
            if (code !in 200..299 && code != 416) {
                // Error replies are handed back with an empty body.
                c.disconnect(); return Answer(code, 0, -1, InputStream.nullInputStream())
            }
            // A 206 which starts somewhere unrelated has to be able to be thrown away.
            val start = if (code == 206) contentRangeStart(c.getHeaderField("Content-Range")) ?: -1L else 0L
            val body = if (code == 416) InputStream.nullInputStream() else c.inputStream
            return Answer(code, start, c.contentLengthLong, body) { c.disconnect() }
        }
    }
}
