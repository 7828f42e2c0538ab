/*
 * Previews one record removal on the IO dispatcher, passing the single edit to the engine as a
 * one-item list.
 */
package org.zalvotix.admin.cli

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsEngine
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.Plan

suspend fun recordRemovePlan(engine: DnsEngine, zone: String, edit: Edit): Plan =
    withContext(Dispatchers.IO) { engine.preview(zone, listOf(edit)) }
