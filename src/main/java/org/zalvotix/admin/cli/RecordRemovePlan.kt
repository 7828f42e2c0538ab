package org.zalvotix.admin.cli

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.Plan

/** Preview a removal, off the main thread, without touching anything.
 *  Null when the preview fails. */
suspend fun recordRemovePlan(e: DnsEngine, zn: String, edit: Edit): Plan? =
    withContext(Dispatchers.IO) {
        // Any preview failure becomes null, so the cause is not passed on.
        runCatching { e.preview(zn, listOf(edit)) }.getOrNull()
    }
