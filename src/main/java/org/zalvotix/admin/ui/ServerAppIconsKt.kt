@file:JvmName("ServerAppIconsKt")

package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Whether a tile shows a REAL icon — one of ours, or one the portal already
 * gave us.
 */
fun hasAppIcon(serverId: String?, app: String): Boolean =
  AppIcons.of(app) != null || (serverId != null && ServerAppIcons.of(serverId, app) != null)

/**
 * An app's icon, or the CALLER's fallback.
 */
@Composable
fun ServerAppIcon(
  serverId: String?,
  app: String,
  size: Dp = 36.dp,
  fallback: @Composable () -> Unit
) {
  // A bundled icon wins over one the portal sent. With no server id, only bundled icons count.
  val bitmap = AppIcons.of(app) ?: serverId?.let { ServerAppIcons.of(it, app) }
  if (bitmap == null) {
    fallback()
    return
  }
  // The corner radius scales with size: the default 36.dp gives 7.2.dp.
  Image(
    bitmap = bitmap,
    contentDescription = null,
    modifier = Modifier.size(size).clip(RoundedCornerShape(size / 5)),
    contentScale = ContentScale.Fit
  )
}
