/*
 * Gives lazily loaded JNA access to the C library, along with the Linux ioctl request codes and
 * open flags used for a pseudo-terminal.
 */
package org.zalvotix.admin.platform

import com.sun.jna.Native
import com.sun.jna.NativeLong

internal object Pty {
    /**
     * Lazy, so libc loads only when first read, not when req is called.
     */
    private val libcDelegate = lazy { Native.load("c", LibC::class.java) }
    val libc: LibC get() = libcDelegate.value

    // Linux ioctl request codes.
    const val TIOCGPTN = 0x80045430L
    const val TIOCSPTLCK = 0x40045431L
    const val TIOCSWINSZ = 0x5414L
    const val FIONREAD = 0x541BL

    const val O_RDWR = 0x02
    const val O_NOCTTY = 0x100

    /**
     * Wraps a request code in a NativeLong, whose size follows the platform's C long.
     */
    fun req(v: Long): NativeLong = NativeLong(v)
}
