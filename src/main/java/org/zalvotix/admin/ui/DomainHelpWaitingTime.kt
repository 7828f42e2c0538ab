/*
 * Supplies TopicBlock with the help topic on how long the switch can take, using the clock icon
 * and health art.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.brand.Brand

internal object DomainHelpWaitingTime {
    @Composable
    fun invoke(m: Modifier) {
        // The body is built with Brand.name.
        TopicBlock(
            "A few hours",
            "Usually minutes, sometimes up to a day.",
            LpIcons.clock,
            m,
            art = TopicArt.health,
            body = "${Brand.name} keeps checking and says when it has switched. Your install never waits for it.",
        )
    }
}
