package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.zalvotix.admin.model.Server

@Composable
private fun ColumnScope.NotesSheetEntryContent(server: Server) {
    // No maxLines is set, so long notes wrap in full.
    Text(
        server.notes,
        color = Lp.ink,
        style = MaterialTheme.typography.bodyLarge
    )
}
