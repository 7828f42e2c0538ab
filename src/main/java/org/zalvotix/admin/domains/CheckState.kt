/*
 * The state of one CheckRow, comparing its expected value with what was found.
 */
package org.zalvotix.admin.domains

enum class CheckState { OK, MISSING, DIFFERENT, UNKNOWN }
