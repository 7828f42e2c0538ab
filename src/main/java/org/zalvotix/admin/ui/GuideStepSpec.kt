package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One step of a guide: a header, a body, and optionally a Next button.
 */
class GuideStepSpec(
    val label: String,
    val title: String,
    /** One gentle sentence. Omitted when the [body] already says everything there is to say. */
    val summary: String? = null,
    val nextLabel: String? = "Next",
    val nextEnabled: Boolean = true,
    /** Why the button is grey, in an ordinary sentence. */
    val nextWhy: String? = null,
    /** The icon on the Next button. */
    val nextIcon: ImageVector = LpIcons.arrowRight,
    /** What Next does, if anything. */
    val onNext: (() -> Unit)? = null,
    /** A smaller line under everything. */
    val note: String? = null,
    /** Let the body take the whole panel instead of sitting inside padding. */
    val bare: Boolean = false,
    val body: @Composable ColumnScope.() -> Unit,
)
