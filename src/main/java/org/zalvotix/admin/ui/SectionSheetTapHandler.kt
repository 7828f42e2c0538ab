/*
 * Builds a modifier that clears the controller's sectionSheet flag on any tap. It is keyed on the
 * controller, so a new controller restarts the listener.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import org.zalvotix.admin.app.Controller

// A tap closes the section sheet.
private fun SectionSheetTapHandler(controller: Controller): Modifier =
    Modifier.pointerInput(controller) {
        detectTapGestures(onTap = { controller.sectionSheet = false })
    }
