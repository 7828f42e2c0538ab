package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.OvhHub
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.ovh.OvhRights

// Without rules from the key itself, the rights the app asks for are listed.
@Composable
internal fun OvhRightsInfo(h: OvhHub) {
    val rules = h.info?.rules
    // An empty list counts like null, so the box never comes out blank. App rights read as method,
    // space, path.
    val shown = if (rules.isNullOrEmpty())
        OvhRights.rules.map { "${it.method} ${it.path}" }
    else rules
    InfoButton(
        title = "What it can do",
        text = "The rights ${Brand.name} holds:\n\n" + shown.joinToString("\n"),
    )
}
