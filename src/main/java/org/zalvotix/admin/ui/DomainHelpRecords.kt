/*
 * Supplies TopicBlock with the help topic on which records are added, using the bolt icon and apps
 * art; all text is fixed and only m varies.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object DomainHelpRecords {
    @Composable
    fun invoke(m: Modifier) {
        TopicBlock(
            "Records",
            "A name for the domain and for every app.",
            LpIcons.bolt,
            m,
            art = TopicArt.apps,
            body = "The domain itself, and a wildcard so each app gets its own address, such as photos.yourname.com. Your other records, such as mail, are never touched.",
        )
    }
}
