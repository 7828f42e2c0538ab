/*
 * Groups server sections under one title, subtitle and icon.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.app.ServerSection

class SectionGroup(val title: String, val sub: String, val icon: ImageVector, val sections: List<ServerSection>)
