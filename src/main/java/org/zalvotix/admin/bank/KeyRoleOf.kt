/*
 * Pairs a KeyRole with an optional device name, null by default, and an old flag, false by
 * default.
 */
package org.zalvotix.admin.bank

class KeyRoleOf(
    val role: KeyRole,
    val device: String? = null,
    val old: Boolean = false
)
