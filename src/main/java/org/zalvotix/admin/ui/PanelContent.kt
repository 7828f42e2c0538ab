package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Runs the sheet's content in the enclosing column's scope.
 */
@Composable
internal fun ColumnScope.PanelContent(content: @Composable ColumnScope.() -> Unit) = content()
