/*
 * Holds a server and a message from construction, and draws them as a notice row when a caller
 * invokes Content inside a Column.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.zalvotix.admin.model.Server

/** Row content of a server notice: the server's name above [message]. */
internal class NoticesBodyItem(private val server: Server, private val message: String) {

    /**
     * As a ColumnScope extension, this can only be called within a Column, which places the two
     * Text calls one above the other.
     */
    @Composable
    fun ColumnScope.Content() {
        Text(server.name, style = MaterialTheme.typography.bodyLarge, color = Lp.strong)
        Text(
            message,
            style = MaterialTheme.typography.bodySmall,
            color = Lp.amber,
        )
    }
}
