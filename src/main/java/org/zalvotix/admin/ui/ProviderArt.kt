package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A vector for a provider: its own mark, or the fallback passed in. */
fun TopicArt.forProvider(id: String, fallback: ImageVector? = null): ImageVector? =
    ProviderArt.of(id) ?: fallback
