/*
 * Keeps each field of a record form as Compose state, so any edit redraws its readers; original
 * may be null.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.domains.RRset

/** A record being added or edited. */
internal class RecordForm(
    val original: RRset?,
    name: String,
    type: String,
    ttl: String,
    values: String,
) {
    var name by mutableStateOf(name)
    var type by mutableStateOf(type)
    /**
     * Kept as typed text; nothing here parses or checks it.
     */
    var ttl by mutableStateOf(ttl)
    var values by mutableStateOf(values)
}
