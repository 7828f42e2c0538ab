/*
 * Three process kinds, each carrying a fixed display title string.
 */
package org.zalvotix.admin.model

enum class ProcessKind(val title: String) {
    MOVE("Move"), SETUP("Set up"), RESTORE("Restore")
}
