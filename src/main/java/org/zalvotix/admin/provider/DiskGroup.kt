package org.zalvotix.admin.provider

/**
 * A number of disks of one kind and size.
 *
 * [sizeGb] and [kind] are null when the provider did not give them.
 */
data class DiskGroup(val count: Int, val sizeGb: Long?, val kind: String?)
