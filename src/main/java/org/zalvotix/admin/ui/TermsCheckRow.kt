package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/* One green-check line. */
@Composable
internal fun ColumnScope.TermsCheckRow(t: String) =
    IconRow(LpIcons.check, Lp.Green, t)
