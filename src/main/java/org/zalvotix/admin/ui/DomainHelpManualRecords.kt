/*
 * Supplies TopicBlock with the help topic on adding records by hand, using the notes icon and
 * document art.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.brand.Brand

internal object DomainHelpManualRecords {
    @Composable
    fun invoke(m: Modifier) {
        // The body is built with Brand.name each time invoke runs.
        TopicBlock(
            "You add the records",
            "Copy them into any company's page.",
            LpIcons.notes,
            m,
            art = TopicArt.doc,
            body = "${Brand.name} shows each record with copy buttons, and keeps checking until they work.",
        )
    }
}
