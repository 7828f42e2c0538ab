package org.zalvotix.admin.app

/** One group of the disk usage, with the parts it is made of. */
class DiskGroup(val id: String, val title: String, val bytes: Long, val parts: List<DiskPart>)
