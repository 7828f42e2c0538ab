package org.zalvotix.admin.app

import org.zalvotix.admin.server.Encrypt

/** Orders by [base], then larger disks first. */
class DiskThenBytesDescendingComparator(private val base: Comparator<Encrypt.Disk>) : Comparator<Encrypt.Disk> {
  /**
   * Swapping b and a reverses the order, so 2000 bytes sorts before 500.
   */
  override fun compare(a: Encrypt.Disk, b: Encrypt.Disk): Int =
    base.compare(a, b).takeIf { it != 0 } ?: compareValues(b.bytes, a.bytes)
}
