package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A button request. [busy] marks it as working, with an optional label to show meanwhile.
 */
class Btn(
    val text: String,
    val icon: ImageVector?,
    val style: PillStyle = PillStyle.PRIMARY,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
) {
    var working = false
        private set
    var workingText: String? = null
        private set

    /**
     * Changes this same instance and returns it. Leaving out text resets workingText to null.
     */
    fun busy(working: Boolean, text: String? = null): Btn {
        this.working = working
        this.workingText = text
        return this
    }
}
