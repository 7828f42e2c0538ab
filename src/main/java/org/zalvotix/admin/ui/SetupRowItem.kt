package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

// One row of the setup overview.
class SetupRowItem(
    val key: String,
    val icon: ImageVector,
    val title: String,
    val line: String,
    val who: SetupWho,
    val tag: Pair<String, TagKind>? = null,
    val logo: String? = null,
    val logoName: String? = null,
    val open: () -> Unit = {},
)
