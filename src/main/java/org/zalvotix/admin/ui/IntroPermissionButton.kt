/*
 * Shows a check mark when the permission is granted, otherwise a compact primary button asking the
 * controller to allow it.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.platform.Permission

/** Grant a missing permission, or confirm it's in hand. */
@Composable
internal fun IntroPermissionButton(p: Permission, controller: Controller) {
    if (p.granted) {
        StateMark(true, 22)
    } else {
        // Only the permission's id reaches the controller on click; the label comes from its
        // button text.
        PillButton(p.button, null, { controller.allowPermission(p.id) }, Modifier, PillStyle.PRIMARY, compact = true)
    }
}
