package org.zalvotix.admin.app

import org.zalvotix.admin.server.Encrypt

/** Orders disks by device name. */
class DiskDevComparator : Comparator<Encrypt.Disk> {
  override fun compare(a: Encrypt.Disk, b: Encrypt.Disk): Int = compareValues(a.dev, b.dev)
}
