/*
 * Renders the held invite's code as one centred title line inside the caller's column.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import org.zalvotix.admin.health.People

/** Shows the invite's code centred across its entry box. */
private class InviteSomeoneSheetEntry(
    private val inv: People.Invite,
) {
    /**
     * Exposed as a ColumnScope lambda so the caller places it; fillMaxWidth gives the centring
     * room across the whole box.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        Text(
            text = inv.code,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
