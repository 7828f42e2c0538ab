package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.Plan

/** Computes the plan an edit list implies for one domain. */
suspend fun DnsEngine.previewPlan(domain: String, edits: List<Edit>): Plan = preview(domain, edits)
