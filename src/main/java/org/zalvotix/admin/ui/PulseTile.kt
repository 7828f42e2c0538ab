/*
 * One tile in a status summary: id, icon, label, value and mark.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

class PulseTile(
    val id: String,
    val icon: ImageVector,
    val label: String,
    val value: String,
    val mark: TileMark,
)
