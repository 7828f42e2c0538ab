/*
 * Draws two single-line texts for one public key inside a column. The first is the key's comment,
 * or a fallback when the comment is blank, and gets the brand name appended when the key's
 * fingerprint is in keep. The second is the key's type name and a shortened fingerprint in a
 * fainter style.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.bank.PubKey
import org.zalvotix.admin.brand.Brand

// What a key is called and what kind it is.
internal class KeyDetailsRow(private val k: PubKey, private val keep: Set<String>) {
    @Composable
    operator fun ColumnScope.invoke() {
        OneLine(
            text = k.comment.ifBlank { "A key without a name" } +
                if (k.fp in keep) " \u00b7 ${Brand.name}" else "",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Strips a leading "SHA256:", keeps 16 characters and adds an ellipsis, so
        // "SHA256:abcdefghijklmnopq" shows as "abcdefghijklmnop…".
        OneLine(
            text = "${KeyFacts.typeName(k.type, k.bits)} \u00b7 " +
                k.fp.removePrefix("SHA256:").take(16) + "\u2026",
            style = MaterialTheme.typography.bodySmall,
            color = Lp.faint,
        )
    }
}
