/*
 * Draws a MetaChip for each true flag on the given SshName, in a fixed order, so a name with no
 * flags set draws nothing.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.model.SshName

// Badges under each name: old, yours and unlock.
class SshNameChips(private val n: SshName) {
    @Composable operator fun invoke() {
        if (n.old) MetaChip("Old name, still works", LpIcons.clock, color = Lp.Amber)
        if (n.mine) MetaChip("Yours", LpIcons.user, color = Lp.Green)
        if (n.unlock) MetaChip("Unlock", LpIcons.lock, color = Lp.Violet)
    }
}
