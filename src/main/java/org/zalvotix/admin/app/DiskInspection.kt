package org.zalvotix.admin.app

/** What [DiskKeys.inspect] found: each LUKS disk and its slots. */
class DiskInspection(val disks: List<DiskState>)
