package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

// Screenshot entry point: shows the backup device chooser with a close action that does nothing.
@Composable
fun BackupDeviceChooserForShots(c: Controller, s: Server) = BackupDeviceChooser(c, s, remember { {} })
