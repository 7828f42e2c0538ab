/*
 * Renders a key's fingerprint as two stacked small texts: a faint label, then the value in ink
 * colour.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import org.zalvotix.admin.bank.KeyRecord

@Composable
internal fun ColumnScope.KeyFingerprint(k: KeyRecord) {
    Text("Fingerprint", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
    // Shows the whole fingerprint, not the 16-character cut used in the register row.
    Text(k.fp, color = Lp.ink, style = MaterialTheme.typography.bodySmall)
}
