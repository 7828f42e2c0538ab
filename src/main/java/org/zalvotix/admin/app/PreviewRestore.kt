package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.Plan
import org.zalvotix.admin.domains.ZoneBackup

/** Computes the plan that restoring a saved backup implies for one domain. */
suspend fun DnsEngine.previewRestorePlan(domain: String, backup: ZoneBackup): Plan =
    previewRestore(domain, backup)
