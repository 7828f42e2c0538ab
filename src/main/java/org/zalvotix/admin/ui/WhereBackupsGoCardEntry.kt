/*
 * Renders one storage provider as a Compose row for use inside a column, taking the logo id, name
 * and country from a single ProviderInfo.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.provider.ProviderInfo

/** One connected storage provider as a row: logo, name, and the country flag with its country. */
private class WhereBackupsGoCardEntry(
    private val provider: ProviderInfo,
) : @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(entryBox: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProviderLogo(provider.id, size = 32.dp)
            Spacer(Modifier.width(12.dp))
            // Weight 1 comes from the enclosing Row's scope and lets the name and country text
            // take all width left after the 32 dp logo and 12 dp gap.
            Column(Modifier.weight(1f)) {
                Text(provider.name,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CountryFlag(provider.country, height = 11.dp)
                    // The 6 dp gap is added only when Flags.has returns true for the country, so
                    // no gap precedes the text otherwise.
                    if (Flags.has(provider.country)) Spacer(Modifier.width(6.dp))
                    // The country code also appears here as text, after the fixed Connected label.
                    Text("Connected · ${provider.country}", color = Lp.green,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
