/*
 * Gives disks a sort order based only on their rotational flag.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.server.Encrypt

/** false (non-rotational) before true (rotational). */
class DiskRotationalComparator : Comparator<Encrypt.Disk> {
  /**
   * Equal flags return zero, which leaves ties for a wrapping comparator to break.
   */
  override fun compare(a: Encrypt.Disk, b: Encrypt.Disk): Int = compareValues(a.rotational, b.rotational)
}
