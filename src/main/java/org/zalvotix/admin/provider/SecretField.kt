package org.zalvotix.admin.provider

/** One secret the provider needs, as the dialog labels it. [aliases] are
 *  other names for the same credential. [shape] is a regex pattern for the
 *  value. [watch] names another key this field depends on. [auto] means the
 *  value is not entered by hand. */
class SecretField(
    val key: String,
    val label: String,
    val placeholder: String = "",
    val secret: Boolean = true,
    val aliases: List<String> = emptyList(),
    val shape: String? = null,
    val watch: String? = null,
    val auto: Boolean = false,
)
