package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Server
