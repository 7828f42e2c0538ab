/*
 * Shows a temporary key's timing under a faint "Temporary" caption, built from its since value and
 * the current time taken from the controller.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.KeyRoles

// A temporary key's time in words, followed by its day
@Composable
private fun ColumnScope.TemporaryEntry(since: Long, c: Controller) {
    Text("Temporary", color = Lp.faint,
        style = MaterialTheme.typography.bodySmall)
    // Only tempWords gets c.p.now(), so the words can change between recompositions while the
    // bracketed day depends on since alone.
    val s: String = KeyRoles.tempWords(since, c.p.now()) + " (" +
            KeyRoles.day(since) + ")"
    Text(s, color = Lp.ink, style = MaterialTheme.typography.bodyLarge)
}
