package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.ComputerKey
import org.zalvotix.admin.model.Server

// One entry in the card of keys on this computer: a row layout
// holding the key's label, the servers it opens and its facts.
@Composable
internal fun keysOnThisComputerEntry(opens: List<Server>, k: ComputerKey, helperKey: Boolean): @Composable ColumnScope.() -> Unit = {
            RowLayout(false, true, {}, keysOnThisComputerRow(opens, k, helperKey), null)
}
