/*
 * Supplies TopicBlock with the help topic on certificates, using the shield icon and shield art;
 * only the modifier the caller passes varies.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object DomainHelpCertificates {
    @Composable
    fun invoke(m: Modifier) {
        TopicBlock(
            "Certificates",
            "Secure addresses, set up automatically.",
            LpIcons.shield,
            m,
            art = TopicArt.shield,
            body = "Let's Encrypt certificates are requested and renewed on the server. A certificate rule is added to the domain.",
        )
    }
}
