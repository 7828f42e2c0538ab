/*
 * Declares five states, WAITING through SKIPPED, carrying no data or behaviour.
 */
package org.zalvotix.admin.app

enum class RowState { WAITING, WORKING, DONE, FAILED, SKIPPED }
