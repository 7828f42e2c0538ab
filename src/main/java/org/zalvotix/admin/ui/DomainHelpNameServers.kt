/*
 * Supplies TopicBlock with the help topic on setting name servers at the registrar, using the
 * server icon and server art.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.brand.Brand

internal object DomainHelpNameServers {
    @Composable
    fun invoke(m: Modifier) {
        // The body is the only text built at run time, from Brand.name.
        TopicBlock(
            "Name servers",
            "The registrar's list of who answers for the domain.",
            LpIcons.server,
            m,
            art = TopicArt.server,
            body = "At the registrar, open the domain's name server settings, choose custom, paste the names ${Brand.name} shows, and save. The steps show the registrar's own menu words when the app knows them.",
        )
    }
}
