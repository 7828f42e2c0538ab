/*
 * Supplies TopicBlock with the help topic on the registrar, using the key icon and keys art; all
 * text is fixed.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object DomainHelpRegistrar {
    @Composable
    fun invoke(m: Modifier) {
        TopicBlock(
            "The registrar",
            "Where you bought the name. It keeps the name yours.",
            LpIcons.key,
            m,
            art = TopicArt.keys,
            body = "Renewals and ownership are here. This is the company you pay.",
        )
    }
}
