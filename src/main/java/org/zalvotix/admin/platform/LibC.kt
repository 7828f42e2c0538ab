/*
 * Maps five libc calls onto Kotlin signatures so JNA can bind them; results are raw C return
 * values, where these calls use -1 for failure.
 */
package org.zalvotix.admin.platform

import com.sun.jna.Library
import com.sun.jna.NativeLong

/** Raw libc calls bound through JNA. */
internal interface LibC : Library {
    fun open(path: String, flags: Int): Int
    fun close(fd: Int): Int
    fun read(fd: Int, buf: ByteArray, n: Int): Int
    fun write(fd: Int, buf: ByteArray, n: Int): Int
    fun ioctl(fd: Int, request: NativeLong, vararg args: Any): Int
}
