/*
 * Declares four item states as plain constants, with no fields or behaviour attached.
 */
package org.zalvotix.admin.app

enum class ItemState { DONE, WAITING, ATTENTION, TODO }
