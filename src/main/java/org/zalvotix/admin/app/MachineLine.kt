/*
 * Holds one check's result as text, and its status string alone decides fail and warn.
 */
package org.zalvotix.admin.app

class MachineLine(
    val id: String,
    val group: String,
    val status: String,
    val title: String,
    val message: String,
    val fix: String,
) {
    val fail get() = status == "fail"
    val warn get() = status == "warn"
}
