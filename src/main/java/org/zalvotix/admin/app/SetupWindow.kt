/*
 * Groups four read-only strings; until is kept as text, not parsed.
 */
package org.zalvotix.admin.app

class SetupWindow(
    val address: String,
    val code: String,
    val fingerprint: String,
    val until: String,
)
