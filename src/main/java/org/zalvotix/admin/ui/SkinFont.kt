package org.zalvotix.admin.ui

// Font files for one skin. The three slots are body / semibold / bold: regular is always set;
// semibold and bold are null when the skin doesn't name them.
data class SkinFont(
    val regular: String,
    val semibold: String?,
    val bold: String?,
)
