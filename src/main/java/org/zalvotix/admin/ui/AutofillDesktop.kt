package org.zalvotix.admin.ui

import androidx.compose.ui.Modifier

// The desktop build has no system autofill; the modifier is returned unchanged.

internal fun Modifier.autofillAs(kind: AutofillKind, onFill: (String) -> Unit): Modifier = this
