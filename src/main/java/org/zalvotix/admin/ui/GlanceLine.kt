package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One thing about a server, for a list that shows it at rest, with whether it is fine. */
class GlanceLine(val id: String, val icon: ImageVector, val title: String, val detail: String, val ok: Boolean)
